/*
 * Stand-in for the mission server, whose real hosts can't be had here: a small HTTP
 * server on 127.0.0.1 that does the server's part of a mission submission. It is
 * started with the missions it knows and their security keys:
 *
 *   java stubs/server/mission/MissionServer.java <port> <missionKey>=<securityKey> ...
 *
 * POST /api/sdk/<missionKey> with the form field "text" (JSON with imei, encryption,
 * missionkey, packagename, memberid) is answered {"result":"1"} when the mission is
 * known, the JSON names the same mission and encryption is the lowercase hex SHA-1 of
 * "security" + missionKey + securityKey + "valid"; else {"result":"0","errormsg":...}.
 */
package mission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MissionServer
{
	private static final String PATH = "/api/sdk/";
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	
	public static HttpServer start(int port, Map<String, String> securityKeys)
			throws IOException
	{
		final HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		
		server.createContext(PATH, exchange -> answer(exchange, securityKeys));
		server.start();
		return server;
	}
	
	private static void answer(HttpExchange exchange, Map<String, String> securityKeys)
			throws IOException
	{
		String reply;
		
		try
		{
			reply = judge(exchange, securityKeys);
		}
		catch (RuntimeException e)
		{
			reply = refusal("bad request: " + e);
		}
		
		final byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	private static String judge(HttpExchange exchange, Map<String, String> securityKeys)
			throws IOException
	{
		if (!"POST".equals(exchange.getRequestMethod()))
			return refusal("POST only");
		
		final String missionKey = exchange.getRequestURI().getPath().substring(PATH.length());
		final String securityKey = securityKeys.get(missionKey);
		
		if (securityKey == null)
			return refusal("unknown mission");
		
		final String text = formField(readAll(exchange.getRequestBody()), "text");
		
		if (text == null)
			return refusal("no text field");
		
		final Map<String, String> submission = jsonStrings(text);
		
		if (!missionKey.equals(submission.get("missionkey")))
			return refusal("mission key does not match the path");
		
		if (!sha1("security" + missionKey + securityKey + "valid").equals(submission.get("encryption")))
			return refusal("wrong encryption");
		
		log("accepted mission " + missionKey + " from " + submission.get("packagename")
				+ " for member " + submission.get("memberid"));
		return "{\"result\":\"1\"}";
	}
	
	private static String refusal(String why)
	{
		log("refused: " + why);
		return "{\"result\":\"0\",\"errormsg\":\"" + why.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}
	
	private static String formField(String form, String name)
			throws IOException
	{
		for (String pair : form.split("&"))
		{
			final int equals = pair.indexOf('=');
			
			if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), "UTF-8").equals(name))
				return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
		}
		
		return null;
	}
	
	// the string members of a flat JSON object
	private static Map<String, String> jsonStrings(String json)
	{
		final Map<String, String> members = new HashMap<>();
		final Matcher matcher = FIELD.matcher(json);
		
		while (matcher.find())
			members.put(matcher.group(1), unescape(matcher.group(2)));
		
		return members;
	}
	
	private static String unescape(String value)
	{
		final StringBuilder out = new StringBuilder();
		
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			if (c == '\\')
			{
				c = value.charAt(++i);
				
				if (c == 'u')
				{
					c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
				else if (c == 'r')
					c = '\r';
			}
			
			out.append(c);
		}
		
		return out.toString();
	}
	
	private static String readAll(InputStream in)
			throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
	
	private static String sha1(String text)
	{
		try
		{
			final StringBuilder hex = new StringBuilder();
			
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
				hex.append(String.format("%02x", b));
			
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	private static void log(String message)
	{
		System.out.println("MissionServer: " + message);
	}
	
	public static void main(String[] args)
			throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: java stubs/server/mission/MissionServer.java <port> <missionKey>=<securityKey> ...");
			System.exit(2);
		}
		
		final Map<String, String> securityKeys = new HashMap<>();
		
		for (int i = 1; i < args.length; i++)
		{
			final int equals = args[i].indexOf('=');
			
			securityKeys.put(args[i].substring(0, equals), args[i].substring(equals + 1));
		}
		
		final HttpServer server = start(Integer.parseInt(args[0]), securityKeys);
		
		log("listening on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
