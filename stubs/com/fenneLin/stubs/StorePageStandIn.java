/*
 * STAND-IN for the book store's web host (not the real service): api.novelsite.example serves the
 * store's start page /sdk_html/ (stubs/data/screens/sdk_html.html, a plain page that calls the
 * app's Client bridge), and store.novelsite.example, the host the page reaches through the app's
 * request proxy, answers /books with the catalog computed from the books of the own book API
 * (BookApiStandIn's stubs/data/books/*.txt: their "bid", "title" and "author" header lines; store 3).
 */
package com.fenneLin.stubs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fenneLin.stubs.StandInServer.Reply;

public final class StorePageStandIn implements StandInServer.Host {
	/** Registers the two hosts and starts the server. */
	public static void install() throws IOException {
		StandInServer.register(new StorePageStandIn(), "api.novelsite.example", "store.novelsite.example");
		StandInServer.start();
	}

	@Override
	public Reply handle(String method, URI uri, Map<String, String> form) throws IOException {
		if (uri.getHost().equals("api.novelsite.example") && uri.getPath().equals("/sdk_html/"))
			return Reply.html(new String(Files.readAllBytes(new File("stubs/data/screens/sdk_html.html").toPath()), StandardCharsets.UTF_8));
		if (uri.getHost().equals("store.novelsite.example") && uri.getPath().equals("/books"))
			return Reply.json(catalog().toString());
		return new Reply(404, "text/plain", new byte[0]);
	}

	private static JSONArray catalog() throws IOException {
		JSONArray list = new JSONArray();
		for (BookApiStandIn.Book b : new BookApiStandIn().books.values())
			try {
				list.put(new JSONObject().put("iId", b.bid()).put("iBookStore", 3).put("title", b.get("title")).put("author", b.get("author")));
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
		return list;
	}
}
