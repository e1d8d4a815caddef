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
        byte img[] = (byte[])null;
        String message = null;
        HttpSession session = req.getSession(false);
        if (session != null)
        {
            String imgIds = req.getParameter("img");
            if (imgIds == null)
            {
                // without an "img" parameter, use the servlet path's file name without extension
                String s = req.getServletPath();
                int start = s.lastIndexOf('/') + 1;
                int end = s.lastIndexOf('.');
                if (end == -1 || end <= start)
                    end = s.length();
                imgIds = s.substring(start, end);
            }
            img = (byte[])session.getAttribute(imgIds);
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
        if (imageData.length >= 4)
        {
            int a = imageData[0] & 0xff;
            int b = imageData[1] & 0xff;
            int c = imageData[2] & 0xff;
            int d = imageData[3] & 0xff;
            if (a == 71 && b == 73)
            {
                format = "gif";
                mimeType = "image/gif";
            } else
            if (imageData[1] == 80 && c == 78)
            {
                format = "png";
                mimeType = "image/png";
            } else
            if (a == 66 && b == 77)
            {
                format = "bmp";
                mimeType = "image/bmp";
            } else
            if (a == 255 && b == 216)
            {
                format = "jpg";
                mimeType = "image/jpeg";
            } else
            if (a == 0 && b == 0)
                mimeType = "image/vnd.wap.wbmp";
            else
            if (stype != null && ".svg".equals(stype))
            {
                format = "svg";
                mimeType = "image/svg+xml";
            } else
            if (a == 37 && b == 80 && c == 68 && d == 70)
            {
                format = "pdf";
                mimeType = "application/pdf";
            } else
            if (a == 60 && b == 63 && c == 120 && d == 109)
            {
                format = "svg";
                mimeType = "image/svg+xml";
            }
            // gzip-compressed SVG
            if (a == 31 && b == 139)
            {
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
            if (!ChartUtils.isEmpty(format))
            {
                filename = null;
                String filename2 = request.getServletPath();
                if (!ChartUtils.isEmpty(filename2))
                {
                    int slashPos = filename2.lastIndexOf('/');
                    if (slashPos != -1)
                        filename2 = filename2.substring(slashPos + 1);
                }
                if (!ChartUtils.isEmpty(filename2))
                {
                    int extPos = filename2.lastIndexOf('.');
                    if (extPos != -1)
                        filename2 = filename2.substring(0, extPos);
                    filename2 = filename2 + "." + format;
                }
                filename = filename2;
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
        if (initSaveAs)
        {
            if (!ChartUtils.isEmpty(filename))
            {
                String saveAsString = "attachment;filename=" + filename;
                response.setHeader("Content-Disposition", saveAsString);
            } else
            {
                response.setHeader("Content-Disposition", "attachment");
            }
        } else
        if (!ChartUtils.isEmpty(filename))
        {
            String saveAsString = "inline;filename=" + filename;
            response.setHeader("Content-Disposition", saveAsString);
        }
        response.getOutputStream().write(imageData);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        getImage(req, resp);
    }
}
