/*
 * Starts an embedded Jetty server on the loopback address and mounts two servlets: one that stores
 * fixed bytes in the HTTP session, and GetSessionImage at /chart.jsp, which serves them back. Each
 * test calls /put before /chart.jsp on the same HttpClient, so the session cookie set by the first
 * request is sent with the second. The tests check the returned bytes and Content-Type for each
 * kind, the HTML messages for a missing session or an unknown name, and the Content-Disposition
 * built from the filename and cdAt parameters.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GetSessionImageTest
{
    private static Server server;
    private static String base;

    //
    // Stores the bytes of the "kind" parameter (text, or a magic number) in the session under
    // "name".
    //
    public static class PutServlet extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        {
            // getSession(true) creates the session and its cookie when none exists, and the name
            // parameter becomes the attribute key; kind must be present, because switching on a
            // null String throws NullPointerException.
            req.getSession(true).setAttribute(req.getParameter("name"), bytes(req.getParameter("kind")));
        }
    }

    /**
     * Used both to store the bytes and to build the expected body, so the comparison in the first
     * test checks the same array contents.
     */
    static byte[] bytes(String kind)
    {
        switch (kind)
        {
        case "png": return new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        case "gif": return "GIF89a..".getBytes(StandardCharsets.ISO_8859_1);
        case "jpg": return new byte[] { (byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0, 16 };
        case "pdf": return "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1);
        // Any kind not listed, including "svg", gets the SVG text.
        default: return "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.ISO_8859_1);
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 asks for a free port; the real one is read only after start, once the connector
        // is bound.
        connector.setPort(0);
        server.addConnector(connector);
        // The SESSIONS option gives the context session support, which the getSession call in
        // PutServlet relies on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(PutServlet.class, "/put");
        context.addServlet(GetSessionImage.class, "/chart.jsp");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static HttpResponse<byte[]> get(HttpClient client, String path) throws IOException, InterruptedException
    {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static HttpClient sessionClient()
    {
        // Each client has its own CookieManager, so every test works in its own session.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    @Test
    public void storedBytesComeBackWithTheirContentType() throws Exception
    {
        HttpClient client = sessionClient();
        // Each row holds the kind, the expected Content-Type and any extra query text; only the
        // svg row adds stype=.svg.
        String[][] cases = { { "png", "image/png", "" }, { "gif", "image/gif", "" }, { "jpg", "image/jpeg", "" },
            { "pdf", "application/pdf", "" }, { "svg", "image/svg+xml", "&stype=.svg" } };
        for (String[] c : cases)
        {
            get(client, "/put?name=img_" + c[0] + "&kind=" + c[0]);
            HttpResponse<byte[]> r = get(client, "/chart.jsp?img=img_" + c[0] + "&id=ID_1" + c[2]);
            // The kind is the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], r.headers().firstValue("Content-Type").get());
            assertTrue(c[0], Arrays.equals(bytes(c[0]), r.body()));
            // No filename or cdAt parameter is sent, so no Content-Disposition is expected.
            assertFalse(r.headers().firstValue("Content-Disposition").isPresent());
        }
    }

    @Test
    public void missingSessionAndUnknownNameGiveMessages() throws Exception
    {
        // A plain client has no cookie handler, so the request carries no session.
        String noSession = new String(get(HttpClient.newHttpClient(), "/chart.jsp?img=x").body(), StandardCharsets.UTF_8);
        assertEquals("<html><body><b>Unable to retrieve image</b><br>No existing HTTP session</body></html>", noSession);

        HttpClient client = sessionClient();
        get(client, "/put?name=known&kind=png");
        // The session exists, but only "known" was stored, so "other" is not found.
        String unknown = new String(get(client, "/chart.jsp?img=other").body(), StandardCharsets.UTF_8);
        assertTrue(unknown, unknown.endsWith("<br>Session image not found</body></html>"));
    }

    @Test
    public void filenameAndSaveAsGiveContentDisposition() throws Exception
    {
        HttpClient client = sessionClient();
        get(client, "/put?name=c&kind=png");
        // %5B and %5D encode the brackets, giving filename=[auto], which is expected to become
        // chart.png; cdAt=1 switches inline to attachment.
        String[][] cases = { { "&filename=%5Bauto%5D", "inline;filename=chart.png" }, { "&cdAt=1", "attachment" },
            { "&filename=%5Bauto%5D&cdAt=1", "attachment;filename=chart.png" }, { "&filename=a.png", "inline;filename=a.png" } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], get(client, "/chart.jsp?img=c" + c[0]).headers().firstValue("Content-Disposition").get());
    }
}
