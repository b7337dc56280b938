/*
 * Runs a small HTTP server on the JDK's built-in server that exposes a Clope instance over three
 * paths. The constructor binds the port, initialises Clope's data and registers the handlers, but
 * nothing is served until start is called. Handlers run on a cached thread pool and share the
 * single clopeApp. Each response passes through simpleOut, which writes a UTF-8 body and closes
 * the exchange.
 */
package biz.zaltetra.test.http

import biz.zaltetra.test.clust.Clope

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer

import java.util.concurrent.Executors

class SmallHttpServer {
    HttpServer server
    int port
    Clope clopeApp

    /**
     * Defaults to port 8989.
     */
    SmallHttpServer() {
        this(8989)
    }

    SmallHttpServer(int port) {
        this.port = port
        // Binding happens here, so a port already in use fails at construction, not in start.
        server = HttpServer.create(new InetSocketAddress(port), 0)
        server.setExecutor(Executors.newCachedThreadPool())
        clopeApp = new Clope()
        // Data is initialised before any handler is registered.
        clopeApp.initData()
        createListenLinks()
    }

    def start() {
        return server.start()
    }

    private def createListenLinks() {

        server.createContext("/stop", new HttpHandler() {
                                  void handle(HttpExchange httpExchange) {
                                      // Closes without sending response headers, then stops with
                                      // no delay and ends the JVM.
                                      httpExchange.close()
                                      server.stop(0)
                                      System.exit(0)
                                  }
                              })

        server.createContext("/getSrcData", new HttpHandler() {
                                  void handle(HttpExchange httpExchange) {
                                      try {
                                          simpleOut(httpExchange, clopeApp.transactionsJson)

                                      } catch (Exception ex) {
                                          println("[BAS] ERROR : " + ex)
                                      }
                                  }
                              })

        server.createContext("/getResults", new HttpHandler() {
                                  void handle(HttpExchange httpExchange) {
                                      try {
                                          //read params
                                          def qParams = queryStringToMap(httpExchange.getRequestURI().getQuery())
                                          // The callback's simpleOut closes the exchange, and the
                                          // finally block closes it again.
                                          clopeApp.run(qParams) { result ->
                                              simpleOut(httpExchange, result)
                                          }
                                      } catch (Exception ex) {
                                          println("[BAS] ERROR : " + ex)
                                          // A length of -1 sends the 500 status with no body.
                                          httpExchange.sendResponseHeaders(500, -1)
                                      } finally {
                                          httpExchange.close()
                                      }
                                  }
                              })

   }

    private def simpleOut(HttpExchange httpExchange, String strOutput) {
        // Content-Length is the encoded byte count, which differs from the character count for
        // non-ASCII text.
        byte[] out = strOutput.getBytes("UTF-8")
        try {
            httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*")
            httpExchange.sendResponseHeaders(200, out.length)
            return httpExchange.getResponseBody().write(out)
        } catch (Exception ex) {
            // Failures are returned as the message text, not thrown, so callers never see them.
            return ex.getMessage()
        } finally {
            httpExchange.close()
        }
    }

    /**
     * Example: "a=1&b" gives [a:'1', b:'']; for "k=1=2" only '1' is kept; a repeated key keeps its
     * last value; a null or empty query gives an empty map.
     */
    def queryStringToMap(String strQuery) {
        Map resultMap = [:]
        if (strQuery) {
            def pairs = strQuery.split("&")
            pairs.each {
                def keyVal = it.split("=")
                resultMap.put(keyVal[0],keyVal.length > 1 ? keyVal[1] : '')
            }
        }
        return resultMap
    }

    static void main(final String[] args) {
        SmallHttpServer sHttpServer = new SmallHttpServer()
        sHttpServer.start()
    }

}
