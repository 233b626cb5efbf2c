/*
 * STAND-IN for the operator reading store (not the real service): its WAP book pages (chapter
 * catalog and chapter pages, computed from the small books in stubs/data/operator/<bid>.txt),
 * its sign-in (a plain stand-in: register with captcha, login, SMS-login poll) and its billing,
 * which never takes a payment: orders answer "recharge needed", the recharge page answers that
 * nothing was paid. Book files: first line the title, then "# <chapter name>[ | <price>]" lines
 * each followed by the chapter text; a chapter with a price is paid. Chapter id = 100 + index.
 */
package com.fenneLin.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.fenneLin.stubs.StandInServer.Reply;

public final class OperatorStandIn implements StandInServer.Host {
	private static final OperatorStandIn INSTANCE = new OperatorStandIn();
	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> smsLogins = new HashMap<String, String>();
	private String captcha = "0000";
	private String loggedIn;
	private int tickets;
	private static volatile boolean held;

	/** Registers as the store's hosts, starts the server and signs the last user out. */
	public static synchronized void install() throws IOException {
		StandInServer.register(INSTANCE, "wap.cmread.com", "www.cmread.com");
		StandInServer.start();
		INSTANCE.loggedIn = null;
		INSTANCE.smsLogins.clear();
	}

	/** The test's own call: the code that the next captcha image shows and registration expects. */
	public static synchronized void setCaptcha(String code) {
		INSTANCE.captcha = code;
	}

	/** The test's own call: the SMS carrying vcode arrived from this phone. */
	public static synchronized void smsArrived(String vcode, String phone) {
		INSTANCE.smsLogins.put(vcode, phone);
	}

	/** The test's own call: while held, the store's pages wait before answering (at most 10 s). */
	public static void hold(boolean on) {
		held = on;
	}

	@Override
	public Reply handle(String method, URI uri, Map<String, String> form) throws IOException {
		for (int i = 0; held && i < 500; i++)
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		synchronized (OperatorStandIn.class) {
			String path = uri.getPath();
			if (path.equals("/www/userspace/users/new_vc.jsp"))
				return new Reply(200, "image/png", captchaImage());
			if (path.equals("/regUserRegister"))
				return register(form);
			if (path.equals("/login"))
				return login(form);
			if (path.equals("/smslogin"))
				return smsLogin(form);
			if (path.equals("/ticket"))
				return Reply.json("{\"url\":" + q("http://wap.cmread.com/recharge?ticket=T" + (++tickets) + "&fee=" + form.get("fee")) + "}");
			if (path.equals("/recharge"))
				return Reply.html("<html><body>充值未完成：本次未扣费（" + form.get("bt") + "元）</body></html>");
			if (path.equals("/r/p/catalogdata.jsp"))
				return catalog(form);
			if (path.equals("/order"))
				return loggedIn == null ? loginPage("/r/" + form.get("bid") + "/" + form.get("cid") + "/index.htm", "请先登录")
						: Reply.json("{\"rechargeUrl\":\"/recharge\",\"msg\":\"余额不足，请充值\"}");
			String[] parts = path.split("/");
			if (parts.length == 5 && parts[1].equals("r") && parts[4].equals("index.htm"))
				return chapter(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			return new Reply(404, "text/plain", new byte[0]);
		}
	}

	private Reply catalog(Map<String, String> form) throws IOException {
		List<String[]> book = book(form.get("bid"));
		int size = Integer.parseInt(form.get("pageSize"));
		int first = (Integer.parseInt(form.get("page")) - 1) * size;
		StringBuilder sb = new StringBuilder("{\"totalCount\":").append(book.size()).append(",\"content\":[");
		for (int i = first; i < book.size() && i < first + size; i++) {
			sb.append(i > first ? "," : "").append("{\"id\":").append(100 + i).append(",\"name\":").append(q(book.get(i)[0]))
					.append(",\"url\":").append(q("/r/" + form.get("bid") + "/" + (100 + i) + "/index.htm"));
			if (book.get(i)[1] != null)
				sb.append(",\"fee\":").append(q(book.get(i)[1]));
			sb.append('}');
		}
		return Reply.json(sb.append("]}").toString());
	}

	private Reply chapter(int bid, int cid) throws IOException {
		List<String[]> book = book(String.valueOf(bid));
		if (cid < 100 || cid - 100 >= book.size())
			return new Reply(404, "text/plain", new byte[0]);
		String[] ch = book.get(cid - 100);
		if (ch[1] == null)
			return Reply.json("{\"name\":" + q(ch[0]) + ",\"content\":" + q(ch[2]) + "}");
		if (loggedIn == null)
			return loginPage("/r/" + bid + "/" + cid + "/index.htm", "请先登录");
		return Reply.json("{\"orderUrl\":" + q("/order?bid=" + bid + "&amp;cid=" + cid) + ",\"orderMsg\":"
				+ q("本章需订购，价格" + ch[1] + "，点&quot;确认订购&quot;后扣费") + ",\"showName\":" + q(ch[0]) + "}");
	}

	/** The login form: its submit URL names the page to show once signed in. */
	private Reply loginPage(String target, String msg) {
		return Reply.json("{\"loginSubmitUrl\":" + q(target == null ? "/login" : "/login?redirect=" + URLEncoder.encode(target, StandardCharsets.UTF_8))
				+ ",\"msg\":" + q(msg) + "}");
	}

	private Reply login(Map<String, String> form) throws IOException {
		String pwd = users.get(form.get("username"));
		if (pwd == null || !pwd.equals(form.get("password")))
			return loginPage(form.get("redirect"), "手机号或密码错误");
		return signedIn(form.get("username"), form.get("redirect"));
	}

	private Reply signedIn(String user, String redirect) throws IOException {
		loggedIn = user;
		String[] parts = redirect == null ? new String[0] : redirect.split("/");
		if (parts.length == 5 && parts[1].equals("r"))
			return chapter(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
		return Reply.json("{\"msg\":\"登录成功\",\"showName\":" + q(user) + "}");
	}

	private Reply smsLogin(Map<String, String> form) throws IOException {
		String phone = smsLogins.remove(form.get("vcode"));
		if (phone == null)
			return Reply.json("{\"wait\":true}");
		return signedIn(phone, form.get("redirect"));
	}

	private Reply register(Map<String, String> form) {
		String user = form.get("username");
		if (!captcha.equalsIgnoreCase(form.get("cmpicValidate")))
			return Reply.json("{\"result\":1,\"msg\":\"验证码错误\"}");
		if (user == null || user.isEmpty() || users.containsKey(user))
			return Reply.json("{\"result\":2,\"msg\":\"该手机号已注册\"}");
		if (form.get("passWordEncode") == null || !form.get("passWordEncode").equals(form.get("cmrepassWord")))
			return Reply.json("{\"result\":3,\"msg\":\"两次密码不一致\"}");
		users.put(user, form.get("passWordEncode"));
		return Reply.json("{\"result\":0}");
	}

	/** A small PNG: one dark bar per captcha character, its height from the character. */
	private byte[] captchaImage() throws IOException {
		BufferedImage img = new BufferedImage(16 * captcha.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) {
				int i = (x - 4) / 16;
				boolean bar = x >= 4 && i < captcha.length() && (x - 4) % 16 < 10 && y >= 36 - captcha.charAt(i) % 32;
				img.setRGB(x, y, bar ? 0x203040 : 0xF0F0E0);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The title: the book file's first line. */
	static String title(String bid) throws IOException {
		return Files.readAllLines(file(bid).toPath(), StandardCharsets.UTF_8).get(0);
	}

	private static File file(String bid) {
		return new File("stubs/data/operator/" + Integer.parseInt(bid) + ".txt");
	}

	/** The chapters of a book file: {name, price or null, text}. */
	static List<String[]> book(String bid) throws IOException {
		List<String[]> chapters = new ArrayList<String[]>();
		File f = file(bid);
		if (!f.exists())
			return chapters;
		List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		for (String line : lines.subList(1, lines.size())) {
			if (line.startsWith("# ")) {
				int bar = line.indexOf(" | ");
				chapters.add(new String[] { bar < 0 ? line.substring(2) : line.substring(2, bar), bar < 0 ? null : line.substring(bar + 3), "" });
			} else if (!chapters.isEmpty()) {
				String[] ch = chapters.get(chapters.size() - 1);
				ch[2] = ch[2].isEmpty() ? line : ch[2] + "\n" + line;
			}
		}
		return chapters;
	}

	private static String q(String s) {
		return JSONObject.quote(s);
	}
}
