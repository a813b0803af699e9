package stubs.server;

/*
 * Stand-in for the five remote hosts the app calls, which cannot be reached here:
 * api.service-one.example (contents, surveys, diary), surveys.service-two.example (April 2015 tests),
 * mobile-service.example (users), images.example (image urls and images), storelocator.example
 * (pharmacies). Written from the app's callers (business/services) and the json shapes they parse; it
 * answers on 127.0.0.1 port 80, routing by Host header, from the data in stubs/server/data.json.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {

	/* Le date dei dati sono yyyy-MM-dd come le legge createGsonSmallDate(); per createGson() si aggiunge l'ora */
	private static final String DATE_TIME_SUFFIX = " 00:00:00";
	private static final String SESSION_COOKIE = "JSESSIONID";
	/* Lato delle immagini il cui url finale e' gia' nei dati (eventi, domande, risultati) */
	private static final int DIRECT_IMAGE_SIZE = 480;
	private static final String CONTENT_HOST = "http://api.service-one.example";
	private static final String IMAGE_HOST = "http://images.example";

	private static StubServer instance;

	private final HttpServer server;
	private final ExecutorService executor;
	private final JsonObject data;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	/* Stato che cambia con le chiamate: utenti per email, sessioni, diari, risultati aprile 2015, pdf */
	private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Set<Integer>> diaries = new HashMap<String, Set<Integer>>();
	private final Map<String, Map<Integer, String>> april2015Results = new HashMap<String, Map<Integer, String>>();
	private final List<byte[]> pdfs = new ArrayList<byte[]>();

	private StubServer(String dataFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		for (JsonObject user : list("users")) {
			users.put(key(user.get("email").getAsString()), user.deepCopy());
		}
		for (Map.Entry<String, JsonElement> diary : data.getAsJsonObject("diaries").entrySet()) {
			Set<Integer> lines = new LinkedHashSet<Integer>();
			for (JsonElement line : diary.getValue().getAsJsonArray()) {
				lines.add(line.getAsInt());
			}
			diaries.put(key(diary.getKey()), lines);
		}
		for (Map.Entry<String, JsonElement> results : data.getAsJsonObject("april2015Results").entrySet()) {
			Map<Integer, String> bySurvey = new LinkedHashMap<Integer, String>();
			for (Map.Entry<String, JsonElement> result : results.getValue().getAsJsonObject().entrySet()) {
				bySurvey.put(Integer.valueOf(result.getKey()), result.getValue().getAsString());
			}
			april2015Results.put(key(results.getKey()), bySurvey);
		}

		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		// listens where the hosts file (stubs/hosts) points the app's names
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.service-one.example"), 80), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Avvia il server (una sola istanza per JVM) leggendo stubs/server/data.json, o il file della
	 * proprieta' di sistema stubs.server.data.
	 */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer(System.getProperty("stubs.server.data", "stubs/server/data.json"));
			}
			catch (IOException err) {
				throw new UncheckedIOException(err);
			}
		}
		return instance;
	}

	public void stop() {
		synchronized (StubServer.class) {
			server.stop(0);
			executor.shutdownNow();
			if (instance == this) {
				instance = null;
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0) {
			System.setProperty("stubs.server.data", args[0]);
		}
		start();
		System.out.println("Stub server in ascolto su " + instance.server.getAddress());
		Thread.sleep(Long.MAX_VALUE);
	}

	/* ------------------------------------------------------------------ routing */

	private static class Reply {
		int status = 200;
		String contentType;
		byte[] body;
		String cookie;

		Reply(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String token = tokenOf(exchange);
			synchronized (this) {
				reply = route(host, path, query, token);
			}
			if (reply == null) {
				reply = json(ko("Servizio non trovato: " + host + path));
				reply.status = 404;
			}
		}
		catch (RuntimeException err) {
			reply = json(ko("Richiesta non valida: " + err.getMessage()));
			reply.status = 400;
		}
		if (reply.cookie != null) {
			// valido su tutti gli host *.example, cosi' anche i servizi dei contenuti vedono la sessione
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.cookie + "; Domain=.example; Path=/");
		}
		exchange.getResponseHeaders().add("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(String host, String path, Map<String, String> query, String token) {
		switch (host) {
			case "api.service-one.example":
				if (path.startsWith("/services/")) {
					return contentService(path.substring("/services/".length()), query, sessions.get(token));
				}
				if (path.startsWith("/pages/") && path.endsWith(".html")) {
					return page(path.substring("/pages/".length(), path.length() - ".html".length()));
				}
				if (path.startsWith("/pdf/") && path.endsWith(".pdf")) {
					int index = Integer.parseInt(path.substring("/pdf/".length(), path.length() - ".pdf".length()));
					return index >= 0 && index < pdfs.size() ? new Reply("application/pdf", pdfs.get(index)) : null;
				}
				return null;
			case "surveys.service-two.example":
				return path.startsWith("/cddapp/") ? april2015Service(path.substring("/cddapp/".length()), query) : null;
			case "mobile-service.example":
				return path.startsWith("/user/") ? userService(path.substring("/user/".length()), query, token) : null;
			case "images.example":
				return imageService(path);
			case "storelocator.example":
				return "/nwstorelocator/StoreGeoUtility".equals(path) ? storeLocator(query) : null;
			default:
				return null;
		}
	}

	/* ------------------------------------------------------------------ api.service-one.example */

	private Reply contentService(String name, Map<String, String> query, String session) {
		switch (name) {
			case "getSplashPageToDisplay": {
				String today = LocalDate.now().toString();
				for (JsonObject splash : list("splashPages")) {
					if (text(splash, "_from").compareTo(today) <= 0
							&& (!splash.has("_to") || text(splash, "_to").compareTo(today) >= 0)) {
						return json(body(name, out(splash)));
					}
				}
				return json(body(name, null));
			}
			case "getMessage": {
				// la chiave e' la posizione "lat,lon": messaggio sulla farmacia piu' vicina, se abbastanza vicina
				String[] position = query.get("messageKey").split(",");
				double lat = Double.parseDouble(position[0]);
				double lon = Double.parseDouble(position[1]);
				JsonObject nearest = null;
				for (JsonObject store : list("stores")) {
					if (distanceKm(lat, lon, store) <= data.get("geoMessageRadiusKm").getAsDouble()
							&& (nearest == null || distanceKm(lat, lon, store) < distanceKm(lat, lon, nearest))) {
						nearest = store;
					}
				}
				if (nearest == null) {
					return json(ko("Nessun messaggio per la posizione " + query.get("messageKey")));
				}
				JsonObject message = data.getAsJsonObject("geoMessage").deepCopy();
				message.addProperty("message", text(message, "message").replace("{ragsoc}", text(nearest, "ragsoc"))
						.replace("{indirizzo}", text(nearest, "indirizzo")));
				return json(body(name, message));
			}
			case "getAboutPage": {
				JsonObject about = new JsonObject();
				about.addProperty("URL", CONTENT_HOST + "/pages/about.html");
				return json(body(name, about));
			}
			case "getListPromo":
				return json(body(name, outList(list("promos"))));
			case "getPromoDetails":
				return detail(name, find("promos", "promotionId", intParam(query, "promotionId")), "Promozione non trovata");
			case "getBannerPromotionActive": {
				for (JsonObject promo : list("promos")) {
					if (promo.get("active").getAsBoolean() && promo.has("_banner")) {
						JsonObject banner = new JsonObject();
						for (String field : new String[] { "promotionId", "bannerImage", "basePath", "action", "value" }) {
							banner.add(field, promo.get(field));
						}
						return json(body(name, banner));
					}
				}
				return json(body(name, null));
			}
			case "getListEvents":
				return json(body(name, outList(list("events"))));
			case "getEventDetails":
				return detail(name, find("events", "_id", intParam(query, "promotionId")), "Evento non trovato");
			case "getListTreatmentsByCategory": {
				int level = intParam(query, "categoryId");
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (JsonObject treatment : list("treatments")) {
					if (treatment.get("_level").getAsInt() == level) {
						ret.add(treatment);
					}
				}
				return json(body("getListTreatmentsCat" + level, outList(ret)));
			}
			case "getListTreatmentsByParentId": {
				int level = intParam(query, "categoryId");
				int parentId = intParam(query, "parentId");
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (JsonObject treatment : list("treatments")) {
					// parentId per le linee (livello 3), _parentId (solo del server) per i livelli sopra
					JsonElement parent = treatment.has("parentId") ? treatment.get("parentId") : treatment.get("_parentId");
					if (treatment.get("_level").getAsInt() == level && parent != null && parent.getAsInt() == parentId) {
						ret.add(treatment);
					}
				}
				return json(body("getListTreatmentsCat" + level + "ByParentId", outList(ret)));
			}
			case "getListProductByProductLineId": {
				int lineId = intParam(query, "productLineId");
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (JsonObject product : list("products")) {
					if (product.get("productLineId").getAsInt() == lineId) {
						ret.add(product);
					}
				}
				return json(body(name, outList(ret)));
			}
			case "getProductDetails":
				return detail(name, find("products", "_id", intParam(query, "promotionId")), "Prodotto non trovato");
			case "getProductsDetailsList": {
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (int productId : ids(query.get("productIds"))) {
					JsonObject product = find("products", "_id", productId);
					if (product != null) {
						ret.add(product);
					}
				}
				return json(body(name, outList(ret)));
			}
			case "getAvailableSurveys":
				return json(body(name, outList(list("surveyCategories"))));
			case "getListSurvey": {
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (JsonObject question : list("surveys")) {
					if (find("surveyCategories", "id", question.get("treatmentCat1Id").getAsInt()) != null) {
						ret.add(question);
					}
				}
				return json(body(name, outList(ret)));
			}
			case "getProductLineFromAnswer":
				return productLinesFromAnswers(name, ids(query.get("idAnswers")), query.get("tipo"));
			case "insertDiaryByUser": {
				JsonObject line = productLine(intParam(query, "productLineId"));
				if (!users.containsKey(key(query.get("userId"))) || line == null) {
					return json(ko("Utente o linea non trovati"));
				}
				diaries.computeIfAbsent(key(query.get("userId")), email -> new LinkedHashSet<Integer>()).add(line.get("id").getAsInt());
				return json(body(name, surveyTest(line)));
			}
			case "getListProductsLineByUser": {
				if (!users.containsKey(key(query.get("userId")))) {
					return json(ko("Utente non trovato"));
				}
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (int lineId : diaries.getOrDefault(key(query.get("userId")), new LinkedHashSet<Integer>())) {
					ret.add(productLine(lineId));
				}
				return json(body(name, outList(ret)));
			}
			case "insertDiaryApril2015ByUser": {
				String email = key(query.get("userId"));
				int surveyId = intParam(query, "tipoId");
				if (!users.containsKey(email) || find("april2015SurveyCategories", "id", surveyId) == null) {
					return json(ko("Utente o test non trovati"));
				}
				// the app encodes the query twice before sending it as a parameter
				String resultString = decode(decode(query.get("resultString")));
				april2015Results.computeIfAbsent(email, key -> new LinkedHashMap<Integer, String>()).put(surveyId, resultString);
				return json(body(name, new JsonPrimitive(true)));
			}
			case "getSurveyApril2015Results": {
				if (session == null) {
					return json(ko("Utente non autenticato"));
				}
				JsonArray ret = new JsonArray();
				for (Map.Entry<Integer, String> result : april2015Results.getOrDefault(session, new LinkedHashMap<Integer, String>()).entrySet()) {
					JsonObject item = new JsonObject();
					item.addProperty("surveyId", result.getKey());
					// sent encoded once: the app decodes it before using it as a query string
					item.addProperty("resultString", encode(result.getValue()));
					item.addProperty("active", true);
					ret.add(item);
				}
				return json(body(name, ret));
			}
			case "removeSurveyApril2015Result": {
				if (session == null) {
					return json(ko("Utente non autenticato"));
				}
				Map<Integer, String> results = april2015Results.get(session);
				boolean removed = results != null && results.remove(intParam(query, "tipoId")) != null;
				return json(body(name, new JsonPrimitive(removed ? 1 : 0)));
			}
			case "createAndSendPdf":
				return createAndSendPdf(name, query);
			default:
				return null;
		}
	}

	private Reply page(String name) {
		JsonElement html = data.getAsJsonObject("pages").get(name);
		if (html == null) {
			return null;
		}
		return new Reply("text/html; charset=UTF-8", html.getAsString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Linee di prodotto suggerite dalle risposte: ogni risposta punta ad alcune linee (_lines), vincono
	 * le due linee del tipo richiesto indicate dal maggior numero di risposte.
	 */
	private Reply productLinesFromAnswers(String name, List<Integer> answerIds, String tipo) {
		Map<Integer, Integer> score = new LinkedHashMap<Integer, Integer>();
		for (JsonObject answer : answers(answerIds)) {
			if (answer.has("_lines")) {
				for (JsonElement line : answer.getAsJsonArray("_lines")) {
					score.merge(line.getAsInt(), 1, Integer::sum);
				}
			}
		}
		List<JsonObject> lines = new ArrayList<JsonObject>();
		for (int lineId : score.keySet()) {
			JsonObject line = productLine(lineId);
			if (line != null && text(line, "tipo").equalsIgnoreCase(tipo)) {
				lines.add(line);
			}
		}
		lines.sort(Comparator.comparing((JsonObject line) -> -score.get(line.get("id").getAsInt())));
		JsonArray ret = new JsonArray();
		for (JsonObject line : lines.subList(0, Math.min(2, lines.size()))) {
			ret.add(surveyTest(line));
		}
		return json(body(name, ret));
	}

	private JsonObject surveyTest(JsonObject line) {
		JsonObject test = new JsonObject();
		test.add("id", line.get("id"));
		test.add("parentId", line.get("parentId"));
		test.add("title", line.get("title"));
		test.add("description", line.get("description"));
		test.add("urlImage", line.get("urlImage"));
		test.addProperty("urlImageSurvey", imageUrl(DIRECT_IMAGE_SIZE, text(line, "urlImage")));
		return test;
	}

	private Reply createAndSendPdf(String name, Map<String, String> query) {
		JsonArray results = april2015Results(query);
		if (results == null || query.get("mail") == null || query.get("mail").trim().isEmpty()) {
			return json(ko("Impossibile creare il PDF: risultati o email mancanti"));
		}
		JsonObject category = find("april2015SurveyCategories", "id", intParam(query, "id"));
		List<String> lines = new ArrayList<String>();
		lines.add(text(category, "title") + " - risultati di " + query.get("nome") + " " + query.get("cogn"));
		lines.add("");
		for (JsonElement element : results) {
			JsonObject result = element.getAsJsonObject();
			lines.add(text(result, "title"));
			String value = text(result, "value");
			if ("products".equals(text(result, "type"))) {
				for (int productId : ids(value)) {
					JsonObject product = find("products", "_id", productId);
					lines.add("- " + text(product, "productName") + ": " + text(product, "productTitle"));
				}
			}
			else {
				for (String row : value.replaceAll("<li>", "- ").replaceAll("</(p|li|h3)>", "\n").replaceAll("<[^>]+>", "").split("\n")) {
					lines.add(row.trim());
				}
			}
			lines.add("");
		}
		pdfs.add(pdf(lines));
		String link = CONTENT_HOST + "/pdf/" + (pdfs.size() - 1) + ".pdf";
		JsonObject ret = body(name, new JsonPrimitive(link));
		ret.addProperty("message", "Abbiamo inviato il PDF con i tuoi risultati a " + query.get("mail") + ". Puoi scaricarlo anche da qui: " + link);
		return json(ret);
	}

	/* ------------------------------------------------------------------ surveys.service-two.example */

	private Reply april2015Service(String name, Map<String, String> query) {
		switch (name) {
			case "GetAvailableSurveys": {
				String dtn = query.get("dtn");
				List<JsonObject> ret = new ArrayList<JsonObject>();
				for (JsonObject category : list("april2015SurveyCategories")) {
					if (dtn == null || dtn.isEmpty() || !questionsFor(category.get("id").getAsInt(), age(dtn)).isEmpty()) {
						ret.add(category);
					}
				}
				return json(body("getAvailableSurveys", outList(ret)));
			}
			case "GetListSurvey":
				return json(body("getListSurvey", outList(questionsFor(intParam(query, "id"), age(query.get("dtn"))))));
			case "GetResults": {
				JsonArray results = april2015Results(query);
				return json(results != null ? body("getResults", results) : ko("Nessuna risposta valida per il test"));
			}
			default:
				return null;
		}
	}

	/** Domande del test adatte all'eta' (limiti _minAge e _maxAge compresi). */
	private List<JsonObject> questionsFor(int surveyId, int age) {
		List<JsonObject> ret = new ArrayList<JsonObject>();
		for (JsonObject question : list("surveys")) {
			if (question.get("treatmentCat1Id").getAsInt() == surveyId
					&& (!question.has("_minAge") || age >= question.get("_minAge").getAsInt())
					&& (!question.has("_maxAge") || age <= question.get("_maxAge").getAsInt())) {
				ret.add(question);
			}
		}
		return ret;
	}

	/**
	 * Risultati di un test aprile 2015 dalle risposte scelte: la beauty routine (html dalle risposte),
	 * i prodotti consigliati (id separati da virgola, con la virgola finale che l'app toglie) e la
	 * prevenzione per la fascia d'eta'. Null se il test non esiste o nessuna risposta gli appartiene.
	 */
	private JsonArray april2015Results(Map<String, String> query) {
		int surveyId = intParam(query, "id");
		if (find("april2015SurveyCategories", "id", surveyId) == null) {
			return null;
		}
		int age = age(query.get("dtn"));
		StringBuilder routine = new StringBuilder();
		Set<Integer> productIds = new LinkedHashSet<Integer>();
		List<JsonObject> chosen = new ArrayList<JsonObject>();
		for (JsonObject question : list("surveys")) {
			if (question.get("treatmentCat1Id").getAsInt() == surveyId) {
				for (JsonElement answer : question.getAsJsonArray("answer")) {
					if (ids(query.get("idAnswers")).contains(answer.getAsJsonObject().get("id").getAsInt())) {
						chosen.add(answer.getAsJsonObject());
					}
				}
			}
		}
		if (chosen.isEmpty()) {
			return null;
		}
		for (JsonObject answer : chosen) {
			routine.append("<li>").append(text(answer, "_routine")).append("</li>");
			for (JsonElement productId : answer.getAsJsonArray("_products")) {
				productIds.add(productId.getAsInt());
			}
		}
		String prevention = "";
		for (JsonObject band : list("april2015Prevention")) {
			if (age <= band.get("maxAge").getAsInt()) {
				prevention = text(band, "html");
				break;
			}
		}

		JsonArray ret = new JsonArray();
		ret.add(result(1, "beauty_routine", "La tua beauty routine",
				"<p>Ciao " + query.get("nome") + ", ecco i gesti pensati per te:</p><ul>" + routine + "</ul>"));
		if (!productIds.isEmpty()) {
			StringBuilder value = new StringBuilder();
			for (int productId : productIds) {
				value.append(productId).append(',');
			}
			ret.add(result(2, "products", "I prodotti consigliati", value.toString()));
		}
		ret.add(result(3, "veronesi", "La prevenzione per te", prevention));
		return ret;
	}

	private static JsonObject result(int id, String type, String title, String value) {
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		result.addProperty("type", type);
		result.addProperty("title", title);
		result.addProperty("value", value);
		return result;
	}

	/* ------------------------------------------------------------------ mobile-service.example */

	private Reply userService(String name, Map<String, String> query, String token) {
		String session = sessions.get(token);
		switch (name) {
			case "createUser": {
				String email = query.get("email");
				if (email == null || email.trim().isEmpty() || query.get("password") == null || query.get("password").isEmpty()) {
					return json(ko("Email e password sono obbligatorie"));
				}
				if (users.containsKey(key(email))) {
					return json(ko("L'indirizzo email " + email + " \u00e8 gi\u00e0 registrato"));
				}
				JsonObject user = new JsonObject();
				user.addProperty("username", query.getOrDefault("username", email));
				user.addProperty("email", email.trim());
				user.addProperty("password", query.get("password"));
				setUserData(user, query);
				user.addProperty("privacy", true);
				users.put(key(email), user);
				return json(body(name, userOut(user, DATE_TIME_SUFFIX)));
			}
			case "login": {
				JsonObject user = users.get(key(query.get("username")));
				JsonObject ret = new JsonObject();
				Reply reply;
				if (user != null && text(user, "password").equals(query.get("password"))) {
					String newToken = UUID.randomUUID().toString();
					sessions.put(newToken, key(text(user, "email")));
					ret.addProperty("success", true);
					ret.add("user", userOut(user, ""));
					reply = json(ret);
					reply.cookie = newToken;
				}
				else {
					ret.addProperty("success", false);
					reply = json(ret);
				}
				return reply;
			}
			case "logout":
				sessions.remove(token);
				return json(ok("Logout effettuato"));
			case "isAuthenticated":
				return json(ok(String.valueOf(session != null)));
			case "modifyUser": {
				if (session == null) {
					return json(ko("Sessione scaduta, effettua di nuovo l'accesso"));
				}
				JsonObject user = users.get(session);
				setUserData(user, query);
				if (query.get("password") != null && query.get("password").trim().length() > 0) {
					user.addProperty("password", query.get("password"));
				}
				return json(body(name, userOut(user, "")));
			}
			case "sendMailReminder": {
				JsonObject user = users.get(key(query.get("email")));
				return json(user != null
						? ok("Ti abbiamo inviato un promemoria della password all'indirizzo " + text(user, "email"))
						: ko("L'indirizzo email non risulta registrato"));
			}
			default:
				return null;
		}
	}

	private static void setUserData(JsonObject user, Map<String, String> query) {
		user.addProperty("firstname", query.get("firstname"));
		user.addProperty("lastname", query.get("lastname"));
		user.addProperty("birth_date", LocalDate.of(Integer.parseInt(query.get("birth_date_year")),
				Integer.parseInt(query.get("birth_date_month")), Integer.parseInt(query.get("birth_date_day"))).toString());
	}

	/** L'utente senza password, con la data di nascita nel formato che il chiamante legge. */
	private static JsonObject userOut(JsonObject user, String timeSuffix) {
		JsonObject ret = user.deepCopy();
		ret.remove("password");
		ret.addProperty("birth_date", text(user, "birth_date") + timeSuffix);
		return ret;
	}

	/** Valore del cookie di sessione, null se manca. */
	private static String tokenOf(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
						return pair[1];
					}
				}
			}
		}
		return null;
	}

	/* ------------------------------------------------------------------ images.example */

	/**
	 * /resources/{size}/{name} e /resources/promo/{basePath}/{size}/{name} rispondono con l'url finale
	 * dell'immagine, /images/... con l'immagine: un png a tinta unita, un colore per nome.
	 */
	private Reply imageService(String path) {
		boolean resolve = path.startsWith("/resources/");
		boolean image = path.startsWith("/images/");
		if (!resolve && !image) {
			return null;
		}
		String[] parts = path.substring(path.indexOf('/', 1) + 1).split("/");
		boolean promo = parts.length == 4 && "promo".equals(parts[0]);
		if (!promo && parts.length != 2) {
			return null;
		}
		int size;
		try {
			size = Integer.parseInt(parts[parts.length - 2]);
		}
		catch (NumberFormatException err) {
			size = 0;
		}
		String imageName = (promo ? parts[1] + "/" : "") + parts[parts.length - 1];
		if (size <= 0) {
			return json(ko("Dimensione non valida: " + parts[parts.length - 2]));
		}
		if (resolve) {
			return json(ok(IMAGE_HOST + "/images/" + (promo ? "promo/" + parts[1] + "/" : "") + size + "/" + parts[parts.length - 1]));
		}
		return new Reply("image/png", png(Math.min(size, 2048), imageName));
	}

	private static String imageUrl(int size, String imageName) {
		return IMAGE_HOST + "/images/" + size + "/" + imageName;
	}

	private static byte[] png(int size, String imageName) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((imageName.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		}
		catch (IOException err) {
			throw new UncheckedIOException(err);
		}
		return out.toByteArray();
	}

	/* ------------------------------------------------------------------ storelocator.example */

	private Reply storeLocator(Map<String, String> query) {
		JsonArray ret = new JsonArray();
		if (text(data, "storeArea").equals(query.get("area"))) {
			if ("prov".equals(query.get("tabella"))) {
				ret = outList(list("provinces"));
			}
			else if ("comuni".equals(query.get("tabella"))) {
				ret = outList(list("comuni"));
			}
			else if (query.containsKey("prov")) {
				for (JsonObject store : list("stores")) {
					if (text(store, "prov").equalsIgnoreCase(query.get("prov"))) {
						ret.add(out(store));
					}
				}
			}
			else if (query.containsKey("cap")) {
				for (JsonObject store : list("stores")) {
					if (text(store, "cap").equals(query.get("cap").trim())) {
						ret.add(out(store));
					}
				}
			}
			else if (query.containsKey("lat") && query.containsKey("lon")) {
				double lat = Double.parseDouble(query.get("lat"));
				double lon = Double.parseDouble(query.get("lon"));
				List<JsonObject> near = new ArrayList<JsonObject>();
				for (JsonObject store : list("stores")) {
					if (distanceKm(lat, lon, store) <= data.get("storeRadiusKm").getAsDouble()) {
						near.add(store);
					}
				}
				near.sort(Comparator.comparingDouble(store -> distanceKm(lat, lon, store)));
				ret = outList(near);
			}
		}
		return json(ret);
	}

	private static double distanceKm(double lat, double lon, JsonObject store) {
		double dLat = Math.toRadians(store.get("lat").getAsDouble() - lat);
		double dLon = Math.toRadians(store.get("lon").getAsDouble() - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(store.get("lat").getAsDouble())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/* ------------------------------------------------------------------ helpers */

	private List<JsonObject> list(String name) {
		List<JsonObject> ret = new ArrayList<JsonObject>();
		for (JsonElement element : data.getAsJsonArray(name)) {
			ret.add(element.getAsJsonObject());
		}
		return ret;
	}

	private JsonObject find(String name, String idField, int id) {
		for (JsonObject item : list(name)) {
			if (item.get(idField).getAsInt() == id) {
				return item;
			}
		}
		return null;
	}

	/** Linea di prodotto: trattamento di terzo livello. */
	private JsonObject productLine(int id) {
		JsonObject treatment = find("treatments", "id", id);
		return treatment != null && treatment.get("_level").getAsInt() == 3 ? treatment : null;
	}

	private List<JsonObject> answers(List<Integer> answerIds) {
		List<JsonObject> ret = new ArrayList<JsonObject>();
		for (JsonObject question : list("surveys")) {
			for (JsonElement answer : question.getAsJsonArray("answer")) {
				if (answerIds.contains(answer.getAsJsonObject().get("id").getAsInt())) {
					ret.add(answer.getAsJsonObject());
				}
			}
		}
		return ret;
	}

	private Reply detail(String name, JsonObject item, String notFound) {
		return json(item != null ? body(name, out(item)) : ko(notFound));
	}

	/** Copia da inviare: senza i campi che iniziano con "_", che servono solo al server. */
	private static JsonElement out(JsonElement element) {
		if (element.isJsonObject()) {
			JsonObject copy = new JsonObject();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				if (!entry.getKey().startsWith("_")) {
					copy.add(entry.getKey(), out(entry.getValue()));
				}
			}
			return copy;
		}
		if (element.isJsonArray()) {
			JsonArray copy = new JsonArray();
			for (JsonElement item : element.getAsJsonArray()) {
				copy.add(out(item));
			}
			return copy;
		}
		return element;
	}

	private static JsonArray outList(List<JsonObject> items) {
		JsonArray ret = new JsonArray();
		for (JsonObject item : items) {
			ret.add(out(item));
		}
		return ret;
	}

	private static JsonObject ok(String message) {
		JsonObject ret = new JsonObject();
		ret.addProperty("responseStatus", "OK");
		ret.addProperty("message", message);
		return ret;
	}

	private static JsonObject ko(String message) {
		JsonObject ret = new JsonObject();
		ret.addProperty("responseStatus", "KO");
		ret.addProperty("message", message);
		return ret;
	}

	private static JsonObject body(String key, JsonElement value) {
		JsonObject ret = ok("");
		JsonObject responseBody = new JsonObject();
		responseBody.add(key, value);
		ret.add("responseBody", responseBody);
		return ret;
	}

	/** Json con i caratteri non ascii in \\u: l'app legge le risposte col charset di sistema. */
	private Reply json(JsonElement element) {
		StringBuilder text = new StringBuilder();
		for (char c : gson.toJson(element).toCharArray()) {
			if (c < 0x80) {
				text.append(c);
			}
			else {
				text.append(String.format("\\u%04x", (int) c));
			}
		}
		return new Reply("application/json; charset=UTF-8", text.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static String text(JsonObject object, String field) {
		return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase();
	}

	private static int intParam(Map<String, String> query, String name) {
		return Integer.parseInt(query.get(name).trim());
	}

	private static List<Integer> ids(String commaSeparated) {
		List<Integer> ret = new ArrayList<Integer>();
		if (commaSeparated != null) {
			for (String id : commaSeparated.split(",")) {
				if (id.trim().length() > 0) {
					ret.add(Integer.valueOf(id.trim()));
				}
			}
		}
		return ret;
	}

	/** Anni compiuti da una data di nascita yyyyMMdd. */
	private static int age(String dtn) {
		LocalDate birth = LocalDate.parse(dtn, DateTimeFormatter.BASIC_ISO_DATE);
		return Period.between(birth, LocalDate.now()).getYears();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.length() > 0) {
					int index = pair.indexOf('=');
					ret.put(decode(index < 0 ? pair : pair.substring(0, index)), index < 0 ? "" : decode(pair.substring(index + 1)));
				}
			}
		}
		return ret;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** Pdf di una pagina con le righe date, in Helvetica. */
	private static byte[] pdf(List<String> lines) {
		StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 800 Td 15 TL\n");
		for (String line : lines) {
			// a capo tra le parole, al massimo circa 90 caratteri per riga
			String row = "";
			for (String word : line.split(" ")) {
				if (row.length() > 0 && row.length() + word.length() >= 90) {
					text.append('(').append(pdfText(row)).append(") '\n");
					row = "";
				}
				row += (row.isEmpty() ? "" : " ") + word;
			}
			text.append('(').append(pdfText(row)).append(") '\n");
		}
		text.append("ET");
		byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int xrefOffset = out.size();
		out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	private static String pdfText(String row) {
		return row.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}
}
