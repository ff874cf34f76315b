import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the program's help web site (the manual shown by Haandbok). It serves
 * /DSP2/helptext.php?note=true&page=N from the file N.html in a folder, and /DSP2/sounds/NAME
 * from its sounds/ folder, on 127.0.0.1 only; anything else gets 404.
 *
 * Start: java -cp target/dsp2.jar HjelpTjener [folder [port]] (defaults stubs/hjelp and 8099).
 */
public class HjelpTjener
{
  public static void main(String[] args) throws IOException
  {
    File dir = new File(args.length > 0 ? args[0] : "stubs/hjelp");
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/DSP2/helptext.php", ex -> {
      String page = finnVerdi(ex.getRequestURI().getRawQuery(), "page");
      send(ex, page != null && page.matches("\\w+") ? new File(dir, page + ".html") : null);
    });
    server.createContext("/DSP2/sounds/", ex -> {
      String navn = ex.getRequestURI().getPath().substring("/DSP2/sounds/".length());
      send(ex, navn.matches("[\\w-]+\\.\\w+") ? new File(new File(dir, "sounds"), navn) : null);
    });
    server.createContext("/", ex -> send(ex, null));
    server.start();
    System.out.println("HjelpTjener: http://127.0.0.1:" + port + "/DSP2/ fra " + dir.getAbsolutePath());
  }

  // Returns the value of name in a query string a=1&b=2, or null
  static String finnVerdi(String query, String name)
  {
    if (query == null) return null;
    for (String par : query.split("&"))
    {
      if (par.startsWith(name + "=")) return par.substring(name.length() + 1);
    }
    return null;
  }

  // Sends the file, or 404 when it is null or missing
  static void send(HttpExchange ex, File f) throws IOException
  {
    System.out.println("HjelpTjener: " + ex.getRequestURI() + (f != null && f.isFile() ? "" : " (404)"));
    byte[] data;
    int status = 200;
    if (f != null && f.isFile())
    {
      data = Files.readAllBytes(f.toPath());
      String navn = f.getName();
      ex.getResponseHeaders().set("Content-Type", navn.endsWith(".html") ? "text/html; charset=UTF-8"
          : navn.endsWith(".wav") ? "audio/wav" : navn.endsWith(".xml") ? "text/xml" : "application/octet-stream");
    }
    else
    {
      status = 404;
      data = "<html><body>404</body></html>".getBytes("UTF-8");
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
    }
    ex.sendResponseHeaders(status, data.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(data);
    }
  }
}
