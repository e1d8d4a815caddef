/*
 * Starts embedded Jetty on a free loopback port, serving the web application directory, and adds a
 * servlet that makes an angular meter into the session. One cookie-keeping HttpClient first
 * fetches the query string from /make and then requests /getchart with it. The cookie manager
 * matters because the chart lives in the HTTP session, so the second request must carry the same
 * session cookie. The server is stopped in finally, even when an assertion fails.
 */
package RalriTia;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The web application's servlet mapping (src/main/webapp/WEB-INF/web.xml) in embedded Jetty: a chart
 * made into the HTTP session as the JSP page does it is read back through GetSessionImage.
 */
public class WebAppTest
{
    /** Makes a chart into the session, as index.jsp does, and answers the query string. */
    public static class MakeChartServlet extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The meter is 250 x 200, and the test checks the decoded PNG against those sizes.
            AngularMeter m = new AngularMeter(250, 200);
            m.setMeter(125, 125, 100, -135, 135);
            m.setScale(0, 100, 10, 5, 1);
            m.addPointer2(45, 0x0000ff);
            // makeSession stores the chart under "chart1" and returns a query string, which the
            // test expects to begin with img=chart1&id=.
            resp.getWriter().print(m.makeSession(req, "chart1"));
        }
    }

    @Test
    public void sessionChartIsServedByTheMappedServlet() throws Exception
    {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick any free port; getLocalPort reads the one chosen after
        // start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        // Classes are looked up parent-first, so the web application uses the chart classes from
        // the test class path.
        app.setParentLoaderPriority(true);
        app.addServlet(new ServletHolder(new MakeChartServlet()), "/make");
        server.setHandler(app);
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + connector.getLocalPort();
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            String query = client.send(HttpRequest.newBuilder(URI.create(base + "/make")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(query, query.startsWith("img=chart1&id="));

            HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(
                URI.create(base + "/getchart?" + query)).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, image.statusCode());
            assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
            byte[] png = image.body();
            // A PNG always begins with the byte 0x89 followed by "PNG".
            assertEquals((byte)0x89, png[0]);
            assertEquals('P', png[1]);
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(png));
            assertEquals(250, decoded.getWidth());
            assertEquals(200, decoded.getHeight());
        }
        finally
        {
            server.stop();
        }
    }
}
