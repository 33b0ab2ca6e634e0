// Stand-in for the company's WCF data service (BauMobil): answers of the company's report server, which is not rebuilt.
// /ReportServer/<Name>Report.aspx?.. is downloaded by the app as a PDF, /ReportServer/<Name>.aspx?.. is shown in a
// WebView: both answer with a small page naming the report and the parameters asked for. Also makes photo thumbnails.
package stubs.server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

import stubs.server.Server.Response;

/**
 * Every report name gets the same placeholder built only from its name and query parameters, with
 * no report data in it; the PDF keeps at most the first sixty parameter lines, and any character
 * outside printable Latin-1 is written as '?'.
 */
final class Reports {
    static final class Thumb {
        final byte[] bytes;
        final int width, height;
        Thumb(byte[] bytes, int width, int height) { this.bytes = bytes; this.width = width; this.height = height; }
    }

    private Reports() { }

    static Response report(String name, Map<String, String> params) {
        String title = name.replaceAll("(?i)\\.aspx$", "");
        List<String> lines = new ArrayList<>();
        params.forEach((k, v) -> lines.add(k + " = " + v));
        if (name.toLowerCase().endsWith("report.aspx")) return new Response(200, "application/pdf", pdf(title, lines));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title))
                .append("</title></head><body><h1>").append(esc(title)).append("</h1><p>Report server stand-in</p><ul>");
        for (String l : lines) html.append("<li>").append(esc(l)).append("</li>");
        return Response.text(200, "text/html;charset=utf-8", html.append("</ul></body></html>").toString());
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** A valid one-page PDF (Helvetica, WinAnsi) with a title and text lines. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 16 Tf 50 790 Td (").append(pdfText(title)).append(") Tj /F1 10 Tf 0 -22 Td (")
                .append(pdfText("Report server stand-in of the BauMobil data service")).append(") Tj");
        for (String l : lines.subList(0, Math.min(lines.size(), 60))) text.append(" 0 -13 Td (").append(pdfText(l)).append(") Tj");
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\');
            b.append(c >= 32 && c <= 255 && (c < 127 || c >= 160) ? c : '?');
        }
        return b.toString();
    }

    /** A JPEG no larger than size x size; the original bytes when they are no readable image. */
    static Thumb thumbnail(byte[] image, int size) {
        try {
            BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(image));
            if (src == null) return new Thumb(image, 0, 0);
            double f = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
            BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(dst, "jpg", out);
            return new Thumb(out.toByteArray(), w, h);
        } catch (Exception | Error e) {
            return new Thumb(image, 0, 0);
        }
    }
}
