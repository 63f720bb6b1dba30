/*
 * Stand-in for the platform's SNS footer data (part of the platform stand-in server): the footer
 * JSON that SNSDataManager loads and the images it names, plain solid-colour PNGs made here.
 */
package com.norratro.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FooterRoutes {
	/** Image colour by the last part of its name: a state, or what the image is. */
	private static final Map<String, Integer> COLOURS = new HashMap<String, Integer>();
	static {
		COLOURS.put("released", 0x9E9E9E);
		COLOURS.put("pressed", 0x1E88E5);
		COLOURS.put("highlight", 0xFB8C00);
		COLOURS.put("openedPressed", 0x8E24AA);
		COLOURS.put("footer", 0x263238);
		COLOURS.put("menuHeader", 0x455A64);
		COLOURS.put("menuTitle", 0xE53935);
	}

	private static final String[] BUTTON_PAGES = { "home", "friends", "ranking", "news" };
	/** The last menu item has no page yet: an empty URL. */
	private static final String[] MENU_PAGES = { "profile", "gift", "invite", "notice", "help", "" };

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

	/** /sns/img/[thing-]kind.png: an 8x8 PNG in the colour of that kind; 404 for an unknown kind. */
	private static PlatformServer.Reply image(PlatformServer.Request q) throws Exception {
		String name = q.path().substring(q.path().lastIndexOf('/') + 1).replace(".png", "");
		Integer colour = COLOURS.get(name.substring(name.lastIndexOf('-') + 1));
		if (colour == null) {
			return PlatformServer.Reply.text(404, "no image " + name);
		}
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				image.setRGB(x, y, colour);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return PlatformServer.Reply.bytes("image/png", png.toByteArray());
	}
}
