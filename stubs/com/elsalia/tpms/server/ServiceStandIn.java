package com.elsalia.tpms.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the app's web service (https://203.0.113.10/TPMS/Service/...), which can't be had
 * here. It answers the functions WebServiceCaller calls, at /TPMS/Service/<Func>, from members and
 * their car data kept in memory. Form fields come url-encoded (UTF-8) in the body, or in the query
 * of a GET. Every reply is JSON {"ResponseCode", "Message", "ResponseData"} in the shapes
 * WebServiceParser reads: ResponseCode 200 is success, any other code a refusal (with
 * ResponseData null). Start: {@code java -cp <gson jar>:<classes> com.elsalia.tpms.server.ServiceStandIn [port]}.
 */
public class ServiceStandIn {
	private static final String BASE = "/TPMS/Service/";

	private final HttpServer server;
	private final Map<String, Member> members = new HashMap<>(); // by e-mail
	private final SecureRandom random = new SecureRandom();
	private int nextMemberId = 1;

	private static class Member {
		String id, email, password, token;
		JsonObject carData; // CarDO.ResponseData: {"DataVersion", "CarList"}
	}

	private ServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE, this::handle);
	}

	/** Starts the service on 127.0.0.1:port and returns it running. */
	public static ServiceStandIn start(int port) throws IOException {
		ServiceStandIn service = new ServiceStandIn(port);
		service.server.start();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("ServiceStandIn: http://127.0.0.1:" + port + BASE);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		readForm(exchange.getRequestURI().getRawQuery(), params);
		readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		String func = exchange.getRequestURI().getPath().substring(BASE.length());
		JsonObject reply;
		synchronized (this) {
			reply = call(func, params);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply == UNKNOWN ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static final JsonObject UNKNOWN = reply(404, "Unknown function", null);

	private JsonObject call(String func, Map<String, String> params) {
		Member member = members.get(params.get("Email"));
		switch (func) {
		case "MemberRegister": {
			String email = params.get("Email"), password = params.get("Password");
			if (email == null || email.isEmpty() || password == null || password.isEmpty())
				return reply(400, "Email and Password are required", null);
			if (member != null)
				return reply(409, "This e-mail is already registered", null);
			member = new Member();
			member.id = String.valueOf(nextMemberId++);
			member.email = email;
			member.password = password;
			member.carData = new JsonObject();
			member.carData.addProperty("DataVersion", 0L);
			member.carData.add("CarList", new JsonArray());
			members.put(email, member);
			JsonObject data = new JsonObject();
			data.addProperty("RegisterStatus", 1);
			return reply(200, "Registered", data);
		}
		case "MemberLogin":
			if (params.containsKey("MemberId")) { // token login
				member = null;
				for (Member m : members.values())
					if (m.id.equals(params.get("MemberId")) && m.token != null && m.token.equals(params.get("Token")))
						member = m;
				if (member == null)
					return reply(401, "Login expired, please log in again", null);
			} else {
				if (member == null || !member.password.equals(params.get("Password")))
					return reply(401, "Wrong e-mail or password", null);
				member.token = UUID.randomUUID().toString();
			}
			JsonObject data = new JsonObject();
			data.addProperty("MemberId", member.id);
			data.addProperty("Email", member.email);
			data.addProperty("Token", member.token);
			data.addProperty("LoginStatus", 1);
			return reply(200, "Logged in", data);
		case "MemberResetPassword":
			if (member == null)
				return reply(404, "This e-mail is not registered", null);
			member.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			member.token = null;
			// no mail can be sent from here: the new password goes to the server's log
			System.out.println("ServiceStandIn: new password for " + member.email + ": " + member.password);
			return reply(200, "A new password has been sent to " + member.email, null);
		case "AllCarSetting": {
			if (member == null)
				return reply(404, "This e-mail is not registered", null);
			JsonElement cars;
			try {
				cars = new JsonParser().parse(params.get("AllCarJson"));
			} catch (RuntimeException e) {
				cars = null;
			}
			if (cars == null || !cars.isJsonObject())
				return reply(400, "AllCarJson is not the car data", null);
			JsonObject carData = cars.getAsJsonObject();
			if (params.get("DataVersion") != null)
				carData.addProperty("DataVersion", Long.parseLong(params.get("DataVersion")));
			if (!carData.has("CarList"))
				carData.add("CarList", new JsonArray());
			member.carData = carData;
			return reply(200, "Saved", null);
		}
		case "CarList":
			if (member == null)
				return reply(404, "This e-mail is not registered", null);
			return reply(200, "OK", member.carData);
		case "UploadImage":
			if (member == null)
				return reply(404, "This e-mail is not registered", null);
			for (JsonElement car : member.carData.getAsJsonArray("CarList")) {
				JsonElement carId = car.getAsJsonObject().get("CarId");
				if (carId != null && !carId.isJsonNull() && carId.getAsString().equals(params.get("CarId"))) {
					// the app shows Picture as a URL or as Base64 image data: keep the Base64 as sent
					car.getAsJsonObject().addProperty("Picture", params.get("ImageBase64"));
					return reply(200, "Image saved", null);
				}
			}
			return reply(404, "No such car", null);
		default:
			return UNKNOWN;
		}
	}

	private static JsonObject reply(int code, String message, JsonElement data) {
		JsonObject reply = new JsonObject();
		reply.addProperty("ResponseCode", code);
		reply.addProperty("Message", message);
		reply.add("ResponseData", data); // null is written as JSON null
		return reply;
	}

	private static void readForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
