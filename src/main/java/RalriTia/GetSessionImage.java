/*
 * Serves images stored as byte arrays in the HTTP session. doGet passes each request to getImage,
 * which finds the session attribute and hands its bytes to sendImage. sendImage sets the content
 * type from the data's leading bytes, works out an optional file name, sets Content-Disposition
 * and writes the bytes. A session must already exist, because getImage never creates one.
 */
package RalriTia;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class GetSessionImage extends HttpServlet
{

    public GetSessionImage()
    {
    }

    public static final void getImage(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        byte img[] = null;
        String message = null;
        // With false, a request that has no session gets null back instead of a new empty session,
        // and so receives the error page.
        HttpSession session = req.getSession(false);
        if (session != null)
        {
            String imgId = req.getParameter("img");
            if (imgId == null)
            {
                // without an "img" parameter, use the servlet path's file name without extension
                String path = req.getServletPath();
                // For "/charts/abc.png", start is 8 and end is 11, giving "abc". For "/x.y/abc",
                // end is 2, which is not after start 5, so the whole tail "abc" is used.
                int start = path.lastIndexOf('/') + 1;
                int end = path.lastIndexOf('.');
                if (end == -1 || end <= start)
                    end = path.length();
                imgId = path.substring(start, end);
            }
            img = (byte[])session.getAttribute(imgId);
            if (img == null)
                message = "Session image not found";
        }
        else
        {
            message = "No existing HTTP session";
        }
        if (message != null)
        {
            message = "<html><body><b>Unable to retrieve image</b><br>" + message + "</body></html>";
            // This writes the error page without setting a content type, using the platform's
            // default charset.
            resp.getOutputStream().write(message.getBytes());
            return;
        }
        sendImage(req, resp, img, null, false);
    }

    static final void sendImage(HttpServletRequest request, HttpServletResponse response, byte imageData[], String filename, boolean saveAs)
        throws IOException
    {
        String mimeType = "text/html; charset=utf-8";
        String format = null;
        String stype = null;
        if (request != null)
            stype = request.getParameter("stype");
        // If there are fewer than four bytes, the type stays text/html and format stays null.
        if (imageData.length >= 4)
        {
            int b0 = imageData[0] & 0xff;
            int b1 = imageData[1] & 0xff;
            int b2 = imageData[2] & 0xff;
            int b3 = imageData[3] & 0xff;
            // The tests run in order and the first match wins. Two leading zero bytes give the
            // WBMP type but leave format null. An "stype" of ".svg" forces SVG only when no
            // earlier signature matched, and it is checked before the PDF and XML tests.
            if (b0 == 71 && b1 == 73)
            {
                format = "gif";
                mimeType = "image/gif";
            } else
            if (imageData[1] == 80 && b2 == 78)
            {
                format = "png";
                mimeType = "image/png";
            } else
            if (b0 == 66 && b1 == 77)
            {
                format = "bmp";
                mimeType = "image/bmp";
            } else
            if (b0 == 255 && b1 == 216)
            {
                format = "jpg";
                mimeType = "image/jpeg";
            } else
            if (b0 == 0 && b1 == 0)
                mimeType = "image/vnd.wap.wbmp";
            else
            if (stype != null && ".svg".equals(stype))
            {
                format = "svg";
                mimeType = "image/svg+xml";
            } else
            if (b0 == 37 && b1 == 80 && b2 == 68 && b3 == 70)
            {
                format = "pdf";
                mimeType = "application/pdf";
            } else
            if (b0 == 60 && b1 == 63 && b2 == 120 && b3 == 109)
            {
                format = "svg";
                mimeType = "image/svg+xml";
            }
            // gzip-compressed SVG
            if (b0 == 31 && b1 == 139)
            {
                // This test runs after the chain, so it overrides any earlier choice. The gzip
                // Content-Encoding header tells the client to decompress the body.
                format = "svg";
                mimeType = "image/svg+xml";
                response.setHeader("Content-Encoding", "gzip");
            }
        }
        response.setContentType(mimeType);
        if (ChartUtils.isEmpty(filename) && request != null)
            filename = request.getParameter("filename");
        if (filename != null && filename.equals("[auto]"))
        {
            // For "[auto]" with format "png" and servlet path "/img/chart.xyz", the name becomes
            // "chart.png". When no format was detected, there is no file name, so the header
            // carries none.
            if (!ChartUtils.isEmpty(format))
            {
                filename = null;
                String autoName = request.getServletPath();
                if (!ChartUtils.isEmpty(autoName))
                {
                    int slashPos = autoName.lastIndexOf('/');
                    if (slashPos != -1)
                        autoName = autoName.substring(slashPos + 1);
                }
                if (!ChartUtils.isEmpty(autoName))
                {
                    int extPos = autoName.lastIndexOf('.');
                    if (extPos != -1)
                        autoName = autoName.substring(0, extPos);
                    autoName = autoName + "." + format;
                }
                filename = autoName;
            } else
            {
                filename = null;
            }
        }
        // keep line breaks out of the response header
        if (filename != null)
            filename = filename.replace("\r", "").replace("\n", "");
        boolean initSaveAs = saveAs;
        if (!initSaveAs && request != null)
            initSaveAs = !ChartUtils.isEmpty(request.getParameter("cdAt"));
        // A true saveAs or a non-empty "cdAt" parameter sends the data as an attachment.
        // Otherwise, Content-Disposition is set to inline, and only when a file name exists.
        if (initSaveAs)
        {
            if (!ChartUtils.isEmpty(filename))
            {
                response.setHeader("Content-Disposition", "attachment;filename=" + filename);
            } else
            {
                response.setHeader("Content-Disposition", "attachment");
            }
        } else
        if (!ChartUtils.isEmpty(filename))
        {
            response.setHeader("Content-Disposition", "inline;filename=" + filename);
        }
        // The headers are all set before this write, since they must precede the body.
        response.getOutputStream().write(imageData);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        getImage(req, resp);
    }
}
