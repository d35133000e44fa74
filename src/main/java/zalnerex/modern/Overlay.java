/*
 * Draws transient content over a root pane: floating toasts, confetti bursts and a fading hint
 * card for an empty workspace. install creates one shared instance, and get returns it. The public
 * methods change state and start a 16 ms Swing timer. Each tick eases the hint opacity, drops
 * expired toasts, moves particles and repaints, and the timer stops once nothing is left to
 * animate. paintComponent draws the hint, then the toasts, then the particles, placed inside the
 * visible viewport of the active workspace. contains returns false, so all mouse input passes
 * through.
 */
package zalnerex.modern;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Transiente Ebene über dem Fenster: schwebende Hinweis-Toasts, Konfetti und
 * die Hinweiskarte für den leeren Arbeitsbereich. Nimmt keine Mausereignisse
 * an, sodass alles dahinter erreichbar bleibt.
 */
public class Overlay extends JComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Shared instance; it stays null until install runs, and later install calls return it
     * unchanged whatever pane they pass.
     */
    private static Overlay instance;

    /**
     * Synchronized so that concurrent first calls still create only one overlay.
     */
    public static synchronized Overlay install(JRootPane pane) {
        if (instance == null) {
            instance = new Overlay(pane);
        }
        return instance;
    }

    public static Overlay get() {
        return instance;
    }

    private static final Color TOAST = Theme.farbe(0x1C2B3A, 0x263445);

    private static final class Toast {
        final String text;
        final Color accent;
        final long start;
        final long duration;

        Toast(String text, Color accent, long start) {
            this.text = text;
            // A null accent falls back to PATCH_BLUE, so painting needs no null check.
            this.accent = accent == null ? Theme.PATCH_BLUE : accent;
            this.start = start;
            // Display time is 2600 ms plus 30 ms per character, with the extra capped at 2400; 20
            // characters give 3200 ms, and 80 or more give the 5000 ms maximum.
            duration = 2600 + Math.min(2400, (long) text.length() * 30);
        }
    }

    private static final class Particle {
        double x, y, vx, vy;
        double rot, vrot;
        double phase; // für das Flattern
        int w, h;
        Color color;
        /**
         * life drops by 0.0075 per tick, so a particle lasts at most about 134 ticks, roughly 2.1
         * s at 16 ms.
         */
        float life; // 1 → 0
    }

    /**
     * Both lists are changed in invokeLater tasks and in tick, which the Swing timer runs on the
     * event thread, and they are read in paintComponent on that same thread.
     */
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final javax.swing.Timer timer;
    private final Random random = new Random();
    private static final Color[] CONFETTI = {Theme.PATCH_BLUE, Theme.LED_GREEN, Theme.MARKER_AMBER, Theme.SIGNAL_RED,
            new Color(0x7A5AF0), new Color(0x1FB5C9)};
    /** Sanfte Einblendung der Hinweiskarte. */
    private float hintAlpha = 0f;
    /**
     * hintWanted is the target; tick moves hintAlpha toward it step by step.
     */
    private boolean hintWanted = false;

    private Overlay(JRootPane pane) {
        setOpaque(false);
        setFocusable(false);
        JLayeredPane layered = pane.getLayeredPane();
        // One layer below POPUP_LAYER, so popups and menus still draw above the overlay.
        layered.add(this, Integer.valueOf(JLayeredPane.POPUP_LAYER - 1));
        // A layered pane does not size its children, so the bounds are copied here and again on
        // every resize.
        setBounds(0, 0, layered.getWidth(), layered.getHeight());
        layered.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                setBounds(0, 0, layered.getWidth(), layered.getHeight());
            }
        });
        // About 60 frames per second; the timer is only created here, and startTimer runs it while
        // something animates. Coalescing merges queued ticks when the event thread falls behind.
        timer = new javax.swing.Timer(16, e -> tick());
        timer.setCoalesce(true);
    }

    @Override
    public boolean contains(int x, int y) {
        // Swing hit-testing skips this component, so clicks reach whatever lies underneath.
        return false; // reine Darstellung, Klicks laufen durch
    }

    /** Zeigt einen schwebenden Hinweis; bei gleichem Text wird der alte Toast ersetzt. */
    public void toast(String text, Color accent) {
        if (text == null || text.isEmpty()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            // A toast with the same text replaces the old one and restarts its timing; when a
            // fourth arrives, the oldest at index 0 is dropped.
            toasts.removeIf(t -> t.text.equals(text));
            toasts.add(new Toast(text, accent, System.currentTimeMillis()));
            while (toasts.size() > 3) {
                toasts.remove(0);
            }
            startTimer();
        });
    }

    /** Konfetti vom unteren Rand des Arbeitsbereichs; nur bei aktivierten Effekten. */
    public void celebrate() {
        if (!Prefs.effectsEnabled()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            Rectangle canvas = canvasBounds();
            if (canvas == null) {
                // If no workspace viewport is found, the burst is centred on the whole overlay
                // instead.
                canvas = new Rectangle(0, 0, getWidth(), getHeight());
            }
            // 90 particles, launched from the horizontal centre, 74 px above the bottom edge.
            spawn(canvas.x + canvas.width / 2.0, canvas.y + canvas.height - 74, 90);
            startTimer();
        });
    }

    /** Blendet die Hinweiskarte ein oder aus. */
    public void setHintWanted(boolean wanted) {
        // Returning early when nothing changes avoids waking the timer for no reason.
        if (wanted == hintWanted) {
            return;
        }
        hintWanted = wanted;
        startTimer();
    }

    private void spawn(double cx, double cy, int count) {
        for (int i = 0; i < count; i++) {
            // Kegel nach oben (55° bis 125°); y wächst nach unten, daher der negative vy-Anteil.
            double angle = Math.toRadians(55 + random.nextDouble() * 70); // relativ zur Horizontalen
            // Launch speed is 6 to 13 and scaled by SPREAD, giving 3.6 to 7.8 px per tick.
            double speed = 6.0 + random.nextDouble() * 7.0;
            speed *= SPREAD;
            Particle p = new Particle();
            // Horizontal jitter of up to ±24 px around the centre (80 × 0.6 / 2).
            p.x = cx + (random.nextDouble() - 0.5) * 80 * SPREAD;
            p.y = cy;
            p.vx = Math.cos(angle) * speed;
            p.vy = -Math.sin(angle) * speed;
            p.rot = random.nextDouble() * Math.PI;
            p.vrot = (random.nextDouble() - 0.5) * 0.3;
            p.phase = random.nextDouble() * Math.PI * 2;
            // Pieces are 6 to 10 px wide and 3 to 6 px high.
            p.w = 6 + random.nextInt(5);
            p.h = 3 + random.nextInt(4);
            p.color = CONFETTI[random.nextInt(CONFETTI.length)];
            p.life = 1f;
            particles.add(p);
        }
    }

    private void startTimer() {
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * Scales launch speed, jitter, gravity and flutter together, so one value widens or narrows
     * the whole burst.
     */
    private static final double SPREAD = 0.6;

    private void tick() {
        long now = System.currentTimeMillis();
        boolean alive = false;
        // Hinweiskarte: Deckkraft gleitet zum Ziel (sofort bei abgeschalteten Effekten).
        float hintTarget = hintWanted ? 1f : 0f;
        // Each tick closes 18% of the remaining gap, so going from 0 to 1 takes about 24 ticks
        // (0.82^24 < 0.01) before it snaps. With effects off, the speed is 1 and it jumps in a
        // single tick.
        if (Math.abs(hintAlpha - hintTarget) > 0.01f) {
            float speed = Prefs.effectsEnabled() ? 0.18f : 1f;
            hintAlpha += (hintTarget - hintAlpha) * speed;
            alive = true;
        } else {
            hintAlpha = hintTarget;
        }
        // Toasts ablaufen lassen
        java.util.Iterator<Toast> ti = toasts.iterator();
        while (ti.hasNext()) {
            Toast t = ti.next();
            // A toast is removed once its age exceeds its duration; painting fades it out over the
            // final 320 ms.
            if (now - t.start > t.duration) {
                ti.remove();
            }
        }
        alive |= !toasts.isEmpty();
        // Konfetti: Schwerkraft, leichter Drift und Flattern
        final double gravity = 0.17 * SPREAD;
        java.util.Iterator<Particle> pi = particles.iterator();
        while (pi.hasNext()) {
            Particle p = pi.next();
            // Gravity adds 0.102 px per tick, with fall speed capped at 1.56 px per tick, so
            // pieces drift down slowly. Horizontal speed loses 2.5% each tick.
            p.vy = Math.min(p.vy + gravity, 1.56);
            p.vx *= 0.975;
            p.phase += 0.12;
            p.x += p.vx + Math.sin(p.phase) * 0.6 * SPREAD;
            p.y += p.vy;
            p.rot += p.vrot;
            p.life -= 0.0075f;
            // Removed when fully faded or more than 20 px below the bottom edge.
            if (p.life <= 0 || p.y > getHeight() + 20) {
                pi.remove();
            }
        }
        alive |= !particles.isEmpty();
        // Repaints even on the final tick, so removed items are erased before the timer stops.
        repaint();
        if (!alive) {
            timer.stop(); // Ruhezustand: keine Repaints, solange nichts läuft
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the graphics, so transform and composite changes stay local; the copy
        // is disposed in finally.
        Graphics2D g2 = Theme.smooth(g.create());
        try {
            Rectangle canvas = canvasBounds();
            // The hint needs a workspace area, but toasts fall back to the full overlay.
            if (hintAlpha > 0.01f && canvas != null) {
                paintHint(g2, canvas, hintAlpha);
            }
            if (!toasts.isEmpty()) {
                paintToasts(g2, canvas != null ? canvas : new Rectangle(0, 0, getWidth(), getHeight()));
            }
            for (Particle p : particles) {
                // The transform is saved and restored for each particle, so translations and
                // rotations do not build up.
                AffineTransform at = g2.getTransform();
                g2.translate(p.x, p.y);
                g2.rotate(p.rot);
                // Alpha is life × 1.4 clamped to [0, 1]: a piece stays fully opaque until life
                // falls below about 0.71, then fades.
                g2.setComposite(AlphaComposite.SrcOver.derive(Math.max(0f, Math.min(1f, p.life * 1.4f))));
                g2.setColor(p.color);
                g2.fill(new RoundRectangle2D.Double(-p.w / 2.0, -p.h / 2.0, p.w, p.h, 2, 2));
                g2.setTransform(at);
            }
        } finally {
            g2.dispose();
        }
    }

    /** Sichtbarer Bereich des aktiven Arbeitsbereichs in Overlay-Koordinaten. */
    private Rectangle canvasBounds() {
        // Any failure, including one inside the GUI container, gives null, and callers then use
        // their fallback.
        try {
            zalnerex.gui.GUIContainer gui = zalnerex.gui.GUIContainer.getGUIContainer();
            javax.swing.JScrollPane pane = gui.getActiveSite() == zalnerex.gui.GUIContainer.SIMULATION ? gui.getSimpanel()
                    : gui.getScrollPane();
            if (pane == null || !pane.isShowing()) {
                return null;
            }
            Component view = pane.getViewport();
            // Converts the viewport's bounds from its parent's coordinates into this overlay's
            // coordinates.
            return SwingUtilities.convertRectangle(view.getParent(), view.getBounds(), this);
        } catch (Throwable t) {
            return null;
        }
    }

    private void paintHint(Graphics2D g2, Rectangle canvas, float alpha) {
        // The card alpha applies to everything drawn below; both exits reset the composite, so
        // later drawing starts opaque.
        g2.setComposite(AlphaComposite.SrcOver.derive(alpha));
        String title = Texts.get("empty.title");
        String body = Texts.get("empty.body");
        String body2 = Texts.get("empty.body2");
        Font tf = Theme.font(Font.BOLD, 22f);
        Font bf = Theme.font(Font.PLAIN, 14f);
        Font bf2 = Theme.font(Font.BOLD, 14f);
        FontMetrics fmT = g2.getFontMetrics(tf);
        FontMetrics fmB = g2.getFontMetrics(bf);
        FontMetrics fmB2 = g2.getFontMetrics(bf2);
        int pad = 32;
        // Title width plus 64 px of padding, at least 560 px but at most the canvas width minus
        // 40. A 500 px canvas gives 460 px; below 200 px (a canvas under 240 px) no card is drawn.
        int width = Math.min(Math.max(fmT.stringWidth(title) + 2 * pad, 560), canvas.width - 40);
        if (width < 200) {
            g2.setComposite(AlphaComposite.SrcOver);
            return; // Bereich zu klein
        }
        List<String> lines = wrap(body, fmB, width - 2 * pad);
        List<String> lines2 = wrap(body2, fmB2, width - 2 * pad);
        int lineH = fmB.getHeight() + 3;
        int titleBase = 122; // Grundlinie des Titels unter dem Logo
        // Adds the title baseline (122), a 14 px gap, the body lines, a 10 px gap, the second
        // block and a 26 px bottom margin; two body lines and one extra line at 20 px each give
        // 232 px.
        int height = titleBase + 14 + lines.size() * lineH + 10 + lines2.size() * lineH + 26;
        int x = canvas.x + (canvas.width - width) / 2;
        // Centred, but raised 20 px and kept at least 24 px below the canvas top.
        int y = canvas.y + Math.max(24, (canvas.height - height) / 2 - 20); // leicht über Mitte
        // zarte, gestrichelte Einladungskarte
        g2.setColor(Theme.alpha(Theme.PATCH_BLUE, 0.06));
        g2.fill(new RoundRectangle2D.Double(x, y, width, height, 22, 22));
        g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                new float[] {7f, 6f}, 0f));
        g2.setColor(Theme.alpha(Theme.PATCH_BLUE, 0.45));
        g2.draw(new RoundRectangle2D.Double(x + 0.5, y + 0.5, width - 1, height - 1, 22, 22));
        ImageIcon logo = willkommenLogo();
        if (logo != null) {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The logo is centred using LOGO as its width and sits 18 px below the card top.
            logo.paintIcon(this, g2, x + (width - LOGO) / 2, y + 18);
        }
        int cy = y + titleBase;
        g2.setColor(Theme.INK);
        g2.setFont(tf);
        g2.drawString(title, x + (width - fmT.stringWidth(title)) / 2, cy);
        // The first body baseline sits 14 px below the title baseline plus the body ascent.
        cy += 14 + fmB.getAscent();
        g2.setColor(Theme.INK_2);
        g2.setFont(bf);
        for (String line : lines) {
            g2.drawString(line, x + (width - fmB.stringWidth(line)) / 2, cy);
            cy += lineH;
        }
        cy += 10;
        g2.setColor(Theme.PATCH_BLUE);
        g2.setFont(bf2);
        for (String line : lines2) {
            g2.drawString(line, x + (width - fmB2.stringWidth(line)) / 2, cy);
            cy += lineH;
        }
        g2.setComposite(AlphaComposite.SrcOver);
    }

    /**
     * Greedy wrapping: words are joined with single spaces while they fit, and a word wider than
     * maxWidth gets its own line unbroken. Empty text gives no lines.
     */
    private static List<String> wrap(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && fm.stringWidth(candidate) > maxWidth) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    private static final int LOGO = 72;
    /**
     * Cached after the first successful load; a failed load is not cached and is retried on the
     * next paint.
     */
    private static ImageIcon willkommenLogo;

    private static ImageIcon willkommenLogo() {
        if (willkommenLogo == null) {
            try {
                willkommenLogo = HiDpiIcons.load("/gfx/modern/logo-willkommen.png");
            } catch (RuntimeException e) {
                return null; // Logo fehlt → Karte ohne Logo zeichnen
            }
        }
        return willkommenLogo;
    }

    private void paintToasts(Graphics2D g2, Rectangle canvas) {
        long now = System.currentTimeMillis();
        Font f = Theme.font(Font.BOLD, 14f);
        FontMetrics fm = g2.getFontMetrics(f);
        int bottom = canvas.y + canvas.height - 22; // unten mittig, wächst nach oben
        // Newest toast first (last index), at the bottom; each older one is stacked 10 px above
        // the previous one.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i);
            long age = now - t.start;
            // appear rises from 0 to 1 over 220 ms. left fades over the last 320 ms and is capped
            // by appear; with a 3200 ms duration at age 3040, left is 0.5.
            float appear = Math.min(1f, age / 220f);
            float left = Math.min(appear, Math.min(1f, Math.max(0, (t.duration - age)) / 320f));
            float ease = 1f - (1f - appear) * (1f - appear); // ease-out
            // Text is capped at the canvas width minus 120. The pill adds 58 px: 40 on the left
            // for the dot and gap, 18 on the right.
            int textW = Math.min(fm.stringWidth(t.text), canvas.width - 120);
            int w = textW + 58;
            int h = 42;
            int x = canvas.x + (canvas.width - w) / 2;
            // Slides up from 16 px lower with ease-out; at appear 0.5, ease is 0.75 and the offset
            // is 4 px.
            int y = bottom - h + Math.round((1f - ease) * 16);
            g2.setComposite(AlphaComposite.SrcOver.derive(left));
            // weicher Schatten in vier Stufen
            for (int s = 0; s < 4; s++) {
                // Shadow alpha goes 14, 11, 8, 5 while the shape grows 1 px per step, shifted 3 px
                // down.
                g2.setColor(new Color(16, 28, 40, 14 - s * 3));
                g2.fill(new RoundRectangle2D.Double(x - s, y - s + 3, w + 2 * s, h + 2 * s, h + 2 * s, h + 2 * s));
            }
            g2.setColor(TOAST);
            g2.fill(new RoundRectangle2D.Double(x, y, w, h, h, h));
            // im Dunkelmodus hebt ein feiner Rand die Platte ab
            if (Theme.dunkel()) {
                g2.setColor(new Color(0x3A4C60));
                g2.setStroke(new BasicStroke(1f));
                g2.draw(new RoundRectangle2D.Double(x + 0.5, y + 0.5, w - 1, h - 1, h - 1, h - 1));
            }
            // farbiger Punkt links
            g2.setColor(Theme.alpha(t.accent, 0.35));
            g2.fillOval(x + 14, y + h / 2 - 8, 16, 16);
            g2.setColor(t.accent);
            g2.fillOval(x + 18, y + h / 2 - 4, 8, 8);
            g2.setColor(Color.WHITE);
            g2.setFont(f);
            String text = t.text;
            // Removes two characters at a time until the text fits or only 4 or fewer remain; an
            // ellipsis then marks the cut.
            while (fm.stringWidth(text) > textW && text.length() > 4) {
                text = text.substring(0, text.length() - 2);
            }
            if (!text.equals(t.text)) {
                text = text + "…";
            }
            // Centres the text vertically in the 42 px pill.
            g2.drawString(text, x + 40, y + (h - fm.getHeight()) / 2 + fm.getAscent());
            bottom = y - 10;
        }
        g2.setComposite(AlphaComposite.SrcOver);
    }
}
