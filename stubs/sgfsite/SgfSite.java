// Stand-in for the SGF web sites that res/xml/fetcher.xml and http .sgf links name (real sites
// can't be had here): a small static file server on localhost:8089 (the JDK's
// com.sun.net.httpserver) over the files in stubs/sgfsite/www. A name found there is sent with
// its length; any other name gets 404; "/" lists the files as links.
package sgfsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class SgfSite implements HttpHandler {
    public static final int PORT = 8089;
    private static HttpServer sServer;

    private final File mRoot;

    private SgfSite(File root) {
        mRoot = root;
    }

    /** Starts the server once per JVM, serving stubs/sgfsite/www of the working directory. */
    public static synchronized void start() throws IOException {
        if (sServer != null)
            return;
        try {
            sServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            return; // another run on this machine serves the same files
        }
        sServer.createContext("/", new SgfSite(new File("stubs/sgfsite/www")));
        sServer.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("/".equals(path)) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String name : mRoot.list())
                page.append("<a href=\"").append(name).append("\">").append(name)
                        .append("</a><br>\n");
            body = page.append("</body></html>\n").toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
        } else {
            // only names directly in the folder are served
            File file = new File(mRoot, new File(path).getName());
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/x-go-sgf");
            } else {
                body = ("Not found: " + path + "\n").getBytes("UTF-8");
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
