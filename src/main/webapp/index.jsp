<%@ page import="RalriTia.*" %>
<%
    // Make a chart, store it in the HTTP session and let GetSessionImage serve it.
    AngularMeter m = new AngularMeter(250, 250);
    m.setMeter(125, 125, 100, -135, 135);
    m.setScale(0, 100, 10, 5, 1);
    m.addZone(60, 100, 0xff0000);
    m.addPointer2(45, 0x0000ff);
    String query = m.makeSession(pageContext, "chart1");
%>
<html>
<head><title>RalriTia session image</title></head>
<body>
<img src="getchart?<%= query %>" alt="angular meter">
</body>
</html>
