/*
 * Stand-in for the platform's SNS footer data (part of the platform stand-in server): the footer
 * JSON that SNSDataManager loads and the images it names, plain PNGs made here: one colour per
 * footer button and menu item, with its page's word, shaded per state.
 */
package com.norratro.platform;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FooterRoutes {
	private static final String[] BUTTON_PAGES = { "home", "friends", "ranking", "news" };
	/** The last menu item has no page yet: an empty URL. */
	private static final String[] MENU_PAGES = { "profile", "gift", "invite", "notice", "help", "" };

	/**
	 * Colour of each footer button, menu item and background. A button's or item's states are
	 * shades of its colour: pressed darker, highlight lighter, opened-pressed darkest.
	 */
	private static final Map<String, Integer> COLOURS = new HashMap<String, Integer>();
	/** The word on each footer button and menu item: its page, "menu" on button 5, "soon" for no page. */
	private static final Map<String, String> WORDS = new HashMap<String, String>();
	static {
		int[] buttons = { 0x00897B, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA };
		int[] menu = { 0xF4511E, 0xD81B60, 0x7CB342, 0xFFB300, 0x3949AB, 0x6D4C41 };
		for (int i = 0; i < buttons.length; i++) {
			COLOURS.put("button" + (i + 1), buttons[i]);
			WORDS.put("button" + (i + 1), i < BUTTON_PAGES.length ? BUTTON_PAGES[i] : "menu");
		}
		for (int i = 0; i < menu.length; i++) {
			COLOURS.put("menu" + (i + 1), menu[i]);
			WORDS.put("menu" + (i + 1), MENU_PAGES[i].isEmpty() ? "soon" : MENU_PAGES[i]);
		}
		COLOURS.put("footer", 0x263238);
		COLOURS.put("menuHeader", 0x455A64);
		COLOURS.put("menuTitle", 0xE53935);
	}

	public static void register(PlatformServer s) {
		s.route("/sns/footer", FooterRoutes::footer);
		s.route("/sns/img/", FooterRoutes::image);
	}

	/** The footer of the app named by the appId parameter, with URLs on the host that was asked. */
	private static PlatformServer.Reply footer(PlatformServer.Request q) throws Exception {
		String base = "http://" + q.header("Host") + "/";
		String jacket = base + "jacket/" + q.param("appId") + "/";
		String img = base + "sns/img/";

		JSONObject json = new JSONObject();
		json.put("visibleUrls", new JSONArray().put("file:///android_asset/ggee/jacket/").put(base + "sns/"));
		JSONArray buttons = new JSONArray();
		for (int i = 0; i < BUTTON_PAGES.length; i++) {
			JSONObject b = images(img + "button" + (i + 1), "released", "pressed", "highlight");
			buttons.put(b.put("position", i + 1).put("url", jacket + BUTTON_PAGES[i]));
		}
		json.put("buttons", buttons);
		json.put("button05", images(img + "button5", "released", "pressed", "highlight", "openedPressed"));
		JSONArray menu = new JSONArray();
		for (int i = 0; i < MENU_PAGES.length; i++) {
			JSONObject m = images(img + "menu" + (i + 1), "released", "pressed");
			menu.put(m.put("url", MENU_PAGES[i].isEmpty() ? "" : jacket + MENU_PAGES[i]));
		}
		json.put("menu", menu);
		json.put("backgrounds", new JSONObject()
				.put("footer", img + "footer.png")
				.put("menuHeader", img + "menuHeader.png")
				.put("menuTitle", img + "menuTitle.png"));
		return PlatformServer.Reply.json(json.toString());
	}

	private static JSONObject images(String prefix, String... states) throws Exception {
		JSONObject o = new JSONObject();
		for (String state : states) {
			o.put(state, prefix + "-" + state + ".png");
		}
		return o;
	}

	/**
	 * /sns/img/thing[-state].png: a PNG in the colour of that thing, the state's shade of it, with
	 * the word of the button's or item's page on it; 404 for an unknown thing.
	 */
	private static PlatformServer.Reply image(PlatformServer.Request q) throws Exception {
		String[] nameParts = q.path().substring(q.path().lastIndexOf('/') + 1).replace(".png", "").split("-");
		Integer colour = COLOURS.get(nameParts[0]);
		if (colour == null) {
			return PlatformServer.Reply.text(404, "no image " + nameParts[0]);
		}
		Color fill = new Color(colour);
		String state = nameParts.length > 1 ? nameParts[1] : "released";
		if (state.equals("pressed")) {
			fill = shade(fill, 0.6f);
		} else if (state.equals("highlight")) {
			fill = new Color((fill.getRed() + 255) / 2, (fill.getGreen() + 255) / 2, (fill.getBlue() + 255) / 2);
		} else if (state.equals("openedPressed")) {
			fill = shade(fill, 0.35f);
		}
		String word = WORDS.get(nameParts[0]);
		BufferedImage image = new BufferedImage(word == null ? 8 : 48, word == null ? 8 : 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(fill);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		if (word != null) {
			// Black or white, whichever reads better on the fill.
			boolean light = fill.getRed() * 299 + fill.getGreen() * 587 + fill.getBlue() * 114 > 150000;
			g.setColor(light ? Color.BLACK : Color.WHITE);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
			int width = g.getFontMetrics().stringWidth(word);
			g.drawString(word, (image.getWidth() - width) / 2, 22);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return PlatformServer.Reply.bytes("image/png", png.toByteArray());
	}

	private static Color shade(Color c, float f) {
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
	}
}
