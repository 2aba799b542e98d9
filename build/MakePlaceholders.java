// Placeholder art: writes, for each control that has no art, one small PNG per state (a solid
// circle with the control's word, the state told by its colour) into src/main/res/drawable-xhdpi
// (72 px = 36 dp: image buttons draw their image unscaled) and a selector that picks them into
// src/main/res/drawable; the guide card's status labels (a
// solid box with a word), the delete button's word, the icons named by the GPS options and the
// guide data (the map card's icon is a plain circle: its label carries the word), the search
// field's buttons, and the two
// arrows that the code turns (a solid triangle, pointing right: the code turns both by -90
// degrees at rest, so they point up on screen).
//
// Usage, from the project root: java build/MakePlaceholders.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class MakePlaceholders {
    static final File PNG_DIR = new File("src/main/res/drawable-xhdpi");
    static final File XML_DIR = new File("src/main/res/drawable");
    static final int SIZE = 72;
    static final Color WHITE = new Color(0xFFFFFF);
    static final Color DARK = new Color(0x212121);
    // Colours of ctl_button.xml / ctl_button_close.xml: normal, pressed, on, disabled
    static final Color[] BLUE = { new Color(0x1565C0), new Color(0x0D47A1), new Color(0xEF6C00), new Color(0xBDBDBD) };
    static final Color[] RED = { new Color(0xC62828), new Color(0x8E0000), new Color(0xEF6C00), new Color(0xBDBDBD) };
    static final String[] STATES = { "n", "p", "s", "d" };
    static Font font;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        PNG_DIR.mkdirs();
        font = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/fonts/DINCondBold.ttf"));
        button("ctl_prev", BLUE, "Ant.");
        button("ctl_next", BLUE, "Sig.");
        button("ctl_audio", BLUE, "Audio");
        button("ctl_open", BLUE, "Abrir");
        button("ctl_zoom_in", BLUE, "Más");
        button("ctl_zoom_out", BLUE, "Menos");
        button("ctl_zoom_init", BLUE, "Todo");
        button("ctl_gps", BLUE, "GPS");
        button("ctl_follow", BLUE, "Seguir");
        button("ctl_map_ref", BLUE, "Mapa");
        button("ctl_list", BLUE, "Lista");
        button("ctl_filter", BLUE, "Filtro");
        button("ctl_play", BLUE, "Play", "Play", "Pausa", "Play");
        button("ctl_rewind", BLUE, "Inicio");
        button("ctl_slideshow", BLUE, "Pase");
        button("ctl_size_0", BLUE, "Peq.");
        button("ctl_size_1", BLUE, "Normal");
        button("ctl_size_2", BLUE, "Grande");
        button("ctl_info", BLUE, "Info");
        button("ctl_card", BLUE, "Ficha");
        button("ctl_hide_keyboard", BLUE, "Ocultar");
        button("ctl_back", RED, "Volver");
        button("ctl_close", RED, "Cerrar");
        button("ctl_reset", RED, "Quitar");
        // Guide card status (p2_*.xml size them): buy, download, update, open, in progress
        label("p2_btn_comprar_guia_w", new Color(0xEF6C00), WHITE, "Comprar");
        label("p2_btn_descargar_guia_w", new Color(0x1565C0), WHITE, "Descargar");
        label("p2_btn_actualizar_guia_w", new Color(0xF9A825), DARK, "Actualizar");
        label("p2_btn_ver_guia_w", new Color(0x2E7D32), WHITE, "Ver");
        label("p2_base_1_progreso_w", new Color(0x9E9E9E), DARK, "En curso");
        // Icons: the GPS options' rows and the guide data's map card icon (mapCardIcon)
        write(circle(new Color(0x2E7D32), WHITE, "GPS"), "ic_gps");
        write(circle(new Color(0xFFB300), null, null), "ic_card");
        // The search field's search button and icon, and its clear button
        write(circle(BLUE[0], WHITE, "Buscar"), "p4_btn_buscar");
        write(circle(RED[0], WHITE, "Borrar"), "p4_btn_cerrar_buscar");
        // The word on the guide card's delete button, over its red background (ctl_delete_button.xml)
        write(draw(192, 64, new RoundRectangle2D.Float(), new Color(0, true), WHITE, "Borrar"), "ctl_word_borrar");
        // Arrows the code turns: the map's north arrow and the minicard's direction
        write(triangle(new Color(0xC62828)), "ic_north");
        write(triangle(BLUE[0]), "ic_direction");
    }

    // One PNG per state and a selector with the states of ctl_button.xml
    static void button(String name, Color[] colours, String word) throws IOException {
        button(name, colours, word, word, word, word);
    }

    static void button(String name, Color[] colours, String... words) throws IOException {
        for (int i = 0; i < STATES.length; i++) {
            write(circle(colours[i], i == 3 ? DARK : WHITE, words[i]), name + "_" + STATES[i]);
        }
        String item = "    <item %s android:drawable=\"@drawable/" + name + "_%s\" />\n";
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- Made by build/MakePlaceholders.java: \"" + String.join("\", \"", words)
                + "\"; grey when disabled, darker when pressed, orange when selected or activated (on) -->\n"
                + "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
                + String.format(item, "android:state_enabled=\"false\"", "d")
                + String.format(item, "android:state_pressed=\"true\"", "p")
                + String.format(item, "android:state_selected=\"true\"", "s")
                + String.format(item, "android:state_activated=\"true\"", "s")
                + String.format(item.replace("%s ", ""), "n")
                + "</selector>\n";
        Files.write(new File(XML_DIR, name + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    static BufferedImage circle(Color fill, Color ink, String word) {
        return draw(SIZE, SIZE, new Ellipse2D.Float(0, 0, SIZE, SIZE), fill, ink, word);
    }

    static void label(String name, Color fill, Color ink, String word) throws IOException {
        write(draw(144, 48, new RoundRectangle2D.Float(0, 0, 144, 48, 16, 16), fill, ink, word), name);
    }

    static BufferedImage triangle(Color fill) {
        Path2D.Float path = new Path2D.Float();
        path.moveTo(SIZE, SIZE / 2f);
        path.lineTo(0, SIZE * 0.1f);
        path.lineTo(0, SIZE * 0.9f);
        path.closePath();
        return draw(SIZE, SIZE, path, fill, null, null);
    }

    // A solid shape with its word centred, as large as fits the middle of the shape
    static BufferedImage draw(int w, int h, Shape shape, Color fill, Color ink, String word) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(fill);
        g.fill(shape);
        if (word != null) {
            float size = Math.min(h * 0.45f, w * 0.34f);
            FontMetrics metrics;
            do {
                g.setFont(font.deriveFont(size));
                metrics = g.getFontMetrics();
                size -= 0.5f;
            } while (metrics.stringWidth(word) > w * 0.86f);
            g.setColor(ink);
            g.drawString(word, (w - metrics.stringWidth(word)) / 2f,
                    (h - metrics.getAscent() - metrics.getDescent()) / 2f + metrics.getAscent());
        }
        g.dispose();
        return image;
    }

    static void write(BufferedImage image, String name) throws IOException {
        ImageIO.write(image, "png", new File(PNG_DIR, name + ".png"));
    }
}
