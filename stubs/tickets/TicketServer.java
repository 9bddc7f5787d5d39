package tickets;

// Stands in for the ticketing vendor's (Accesso) merchant web service and bar code image service, which
// can't be had. It answers the XML requests of lib/tickets (<Request type="...">fields</Request>, answered
// with <Response><Status code="" message=""/>...</Response>, code 0 = OK) from its data file, prices carts,
// takes orders (card checks: type, Luhn, expiry, CVC) and keeps them, and draws an order's bar code (Code 128).

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import standin.StandInServer;

public class TicketServer extends StandInServer {

	/** Path of the XML service; bar codes are at BARCODE_PATH + order id. */
	public static final String SERVICE_PATH = "/accesso/service";
	public static final String BARCODE_PATH = "/accesso/barcode/";

	private static final int OK = 0, BAD_REQUEST = 1, BAD_PROMO = 2, BAD_CART = 3, DECLINED = 4, NO_ORDER = 5;
	private static final String[] REQUIRED = { "FirstName", "LastName", "Street", "City", "PostalCode", "Phone",
			"Email", "CardType", "CardNumber", "ExpMonth", "ExpYear", "Cvc" };

	private final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();

	private static class Order {
		long id;
		LocalDate date;
		String cardDigits;
		String phone;
		BigDecimal total;
		final Map<Long, Integer> items = new LinkedHashMap<Long, Integer>();
	}

	/** A status other than OK, thrown while answering. */
	private static class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private TicketServer(File dataFile) {
		super(dataFile);
		for (JsonElement e : data.getAsJsonArray("Orders")) {
			JsonObject o = e.getAsJsonObject();
			Order order = new Order();
			order.id = o.get("Id").getAsLong();
			order.date = LocalDate.now().minusDays(o.get("DaysAgo").getAsInt());
			order.cardDigits = o.get("CardDigits").getAsString();
			order.phone = digits(o.get("Phone").getAsString());
			for (JsonElement i : o.getAsJsonArray("Items"))
				order.items.put(i.getAsJsonObject().get("PackageId").getAsLong(), i.getAsJsonObject().get("Quantity").getAsInt());
			try {
				order.total = price(order.items, null).total;
			} catch (Failure f) {
				throw new IllegalStateException("data order " + order.id + ": " + f.getMessage());
			}
			orders.put(order.id, order);
		}
	}

	public static TicketServer start(int port, File dataFile) {
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
		return listen(new TicketServer(dataFile), port);
	}

	public static void main(String[] args) throws InterruptedException {
		start(8071, new File("stubs/tickets/data.json"));
		System.out.println("ticket server on http://127.0.0.1:8071" + SERVICE_PATH);
		Thread.currentThread().join();
	}

	protected void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod().toUpperCase();
		if (path.equals(SERVICE_PATH) && method.equals("POST")) {
			body = answer(requestBody(ex)).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith(BARCODE_PATH) && method.equals("GET")) {
			Order order;
			try {
				synchronized (orders) {
					order = orders.get(Long.parseLong(path.substring(BARCODE_PATH.length())));
				}
			} catch (NumberFormatException e) {
				order = null;
			}
			if (order == null) {
				status = 404;
				type = "text/plain";
				body = "no such order".getBytes(StandardCharsets.UTF_8);
			} else {
				type = "image/png";
				body = barcodePng(String.format("ORDER%08d", order.id));
			}
		} else {
			status = 404;
			type = "text/plain";
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		send(ex, status, type, body);
	}

	// ---- requests

	private String answer(String xml) {
		StringBuilder out = new StringBuilder();
		try {
			Element req;
			try {
				req = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
						.getDocumentElement();
			} catch (Exception e) {
				throw new Failure(BAD_REQUEST, "The request is not XML.");
			}
			if (!req.getNodeName().equals("Request"))
				throw new Failure(BAD_REQUEST, "The root element must be Request.");
			String type = req.getAttribute("type");
			if (type.equals("GetMerchantDetails")) {
				JsonObject m = data.getAsJsonObject("Merchant");
				out.append("<Merchant name=\"").append(esc(m.get("Name").getAsString())).append("\" phone=\"")
						.append(esc(m.get("Phone").getAsString())).append("\" email=\"").append(esc(m.get("Email").getAsString()))
						.append("\"/>");
			} else if (type.equals("GetMerchantKeywords")) {
				for (JsonElement k : data.getAsJsonArray("Keywords"))
					out.append("<Keyword>").append(esc(k.getAsString())).append("</Keyword>");
			} else if (type.equals("GetMerchantPackageList")) {
				packageList(req, out);
			} else if (type.equals("CheckCart")) {
				cart(price(items(req), promo(req)), out);
			} else if (type.equals("Purchase")) {
				purchase(req, out);
			} else if (type.equals("ViewOrder")) {
				viewOrder(req, out);
			} else if (type.equals("OrderSearch")) {
				orderSearch(req, out);
			} else {
				throw new Failure(BAD_REQUEST, "Unknown request type '" + type + "'.");
			}
		} catch (Failure f) {
			return response(f.code, f.getMessage(), "");
		}
		return response(OK, "OK", out.toString());
	}

	private static String response(int code, String message, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Status code=\"" + code + "\" message=\"" + esc(message)
				+ "\"/>" + body + "</Response>\n";
	}

	private void packageList(Element req, StringBuilder out) throws Failure {
		String promo = promo(req);
		List<String> keywords = new ArrayList<String>();
		for (Element k : children(req, "Keyword"))
			keywords.add(k.getTextContent().trim());
		for (JsonElement e : data.getAsJsonArray("Packages")) {
			JsonObject p = e.getAsJsonObject();
			String keyword = p.get("Keyword").getAsString();
			if (!keywords.isEmpty() && !keywords.contains(keyword) || !offered(p, promo))
				continue;
			out.append("<Package id=\"").append(p.get("Id").getAsLong()).append("\" keyword=\"").append(esc(keyword))
					.append("\" name=\"").append(esc(p.get("Name").getAsString())).append("\" price=\"").append(unitPrice(p, promo))
					.append("\" description=\"").append(esc(p.get("Description").getAsString())).append("\"/>");
		}
	}

	private void purchase(Element req, StringBuilder out) throws Failure {
		Map<Long, Integer> items = items(req);
		Priced priced = price(items, promo(req));
		for (String name : REQUIRED)
			if (field(req, name).length() == 0)
				throw new Failure(DECLINED, "Missing " + name + ".");
		boolean knownCard = false;
		for (JsonElement c : data.getAsJsonArray("Cards"))
			knownCard |= c.getAsString().equalsIgnoreCase(field(req, "CardType"));
		if (!knownCard)
			throw new Failure(DECLINED, "Card type " + field(req, "CardType") + " is not accepted.");
		String number = digits(field(req, "CardNumber"));
		if (number.length() < 12 || !luhn(number))
			throw new Failure(DECLINED, "The card number is not valid.");
		YearMonth expiry;
		try {
			int year = Integer.parseInt(field(req, "ExpYear"));
			expiry = YearMonth.of(year < 100 ? 2000 + year : year, Integer.parseInt(field(req, "ExpMonth")));
		} catch (RuntimeException e) {
			throw new Failure(DECLINED, "The expiry date is not valid.");
		}
		if (expiry.isBefore(YearMonth.now()))
			throw new Failure(DECLINED, "The card has expired.");
		if (!field(req, "Cvc").matches("\\d{3,4}"))
			throw new Failure(DECLINED, "The security code is not valid.");
		Order order = new Order();
		order.date = LocalDate.now();
		order.cardDigits = number.substring(number.length() - 4);
		order.phone = digits(field(req, "Phone"));
		order.total = priced.total;
		order.items.putAll(items);
		synchronized (orders) {
			long max = 0;
			for (long id : orders.keySet())
				max = Math.max(max, id);
			order.id = max + 1;
			orders.put(order.id, order);
		}
		out.append("<Order id=\"").append(order.id).append("\"/>");
	}

	private void viewOrder(Element req, StringBuilder out) throws Failure {
		Order order;
		try {
			synchronized (orders) {
				order = orders.get(Long.parseLong(field(req, "OrderId")));
			}
		} catch (NumberFormatException e) {
			throw new Failure(BAD_REQUEST, "OrderId is not a number.");
		}
		if (order == null)
			throw new Failure(NO_ORDER, "There is no order " + field(req, "OrderId") + ".");
		out.append("<Order id=\"").append(order.id).append("\" date=\"").append(order.date).append("\" total=\"")
				.append(order.total).append("\">");
		int seq = 0;
		for (Map.Entry<Long, Integer> item : order.items.entrySet()) {
			JsonObject p = pack(item.getKey());
			for (int n = 0; n < item.getValue(); n++) {
				String code = String.format("%d%03d%02d", order.id, item.getKey() % 1000, ++seq);
				out.append("<Ticket group=\"").append(esc(p.get("Keyword").getAsString())).append("\" name=\"")
						.append(esc(p.get("Name").getAsString())).append("\" barcode=\"").append(code).append(checkDigit(code))
						.append("\"/>");
			}
		}
		out.append("</Order>");
	}

	private void orderSearch(Element req, StringBuilder out) throws Failure {
		String card = digits(field(req, "CardDigits"));
		String phone = digits(field(req, "Phone"));
		if (card.length() < 4 || phone.length() == 0)
			throw new Failure(BAD_REQUEST, "An order search needs the card's last 4 digits and a phone number.");
		String last4 = card.substring(card.length() - 4);
		List<Order> found = new ArrayList<Order>();
		synchronized (orders) {
			for (Order o : orders.values())
				if (o.cardDigits.equals(last4) && o.phone.equals(phone))
					found.add(o);
		}
		found.sort((a, b) -> b.date.compareTo(a.date) != 0 ? b.date.compareTo(a.date) : Long.compare(b.id, a.id));
		for (Order o : found)
			out.append("<Order id=\"").append(o.id).append("\" date=\"").append(o.date).append("\"/>");
	}

	// ---- pricing

	private static class Priced {
		final Map<Long, Integer> items = new LinkedHashMap<Long, Integer>();
		final Map<Long, BigDecimal> unit = new LinkedHashMap<Long, BigDecimal>();
		BigDecimal subtotal = BigDecimal.ZERO, fee, tax, processing, total;
	}

	private Priced price(Map<Long, Integer> items, String promo) throws Failure {
		if (items.isEmpty())
			throw new Failure(BAD_CART, "The cart is empty.");
		Priced p = new Priced();
		int tickets = 0;
		for (Map.Entry<Long, Integer> item : items.entrySet()) {
			JsonObject pack = pack(item.getKey());
			if (pack == null || !offered(pack, promo))
				throw new Failure(BAD_CART, "Package " + item.getKey() + " is not offered.");
			if (item.getValue() <= 0)
				throw new Failure(BAD_CART, "The quantity of package " + item.getKey() + " must be at least 1.");
			BigDecimal unit = unitPrice(pack, promo);
			p.items.put(item.getKey(), item.getValue());
			p.unit.put(item.getKey(), unit);
			p.subtotal = p.subtotal.add(unit.multiply(BigDecimal.valueOf(item.getValue())));
			tickets += item.getValue();
		}
		JsonObject fee = data.getAsJsonObject("TicketFee");
		p.fee = new BigDecimal(fee.get("PerTicket").getAsString()).multiply(BigDecimal.valueOf(tickets));
		p.tax = p.subtotal.multiply(new BigDecimal(data.get("TaxRate").getAsString())).setScale(2, RoundingMode.HALF_UP);
		p.processing = new BigDecimal(data.get("ProcessingFee").getAsString());
		p.total = p.subtotal.add(p.fee).add(p.tax).add(p.processing);
		return p;
	}

	private void cart(Priced p, StringBuilder out) {
		for (Map.Entry<Long, Integer> item : p.items.entrySet())
			out.append("<Item packageId=\"").append(item.getKey()).append("\" name=\"")
					.append(esc(pack(item.getKey()).get("Name").getAsString())).append("\" price=\"").append(p.unit.get(item.getKey()))
					.append("\" quantity=\"").append(item.getValue()).append("\"/>");
		out.append("<Fee label=\"").append(esc(data.getAsJsonObject("TicketFee").get("Label").getAsString()))
				.append("\" amount=\"").append(p.fee).append("\"/>");
		out.append("<Totals subtotal=\"").append(p.subtotal).append("\" tax=\"").append(p.tax).append("\" processingFee=\"")
				.append(p.processing).append("\" total=\"").append(p.total).append("\"/>");
	}

	/** The promo code of the request, upper case, null if none; unknown codes fail. */
	private String promo(Element req) throws Failure {
		String promo = field(req, "PromoCode").toUpperCase();
		if (promo.length() == 0)
			return null;
		if (!data.getAsJsonObject("PromoCodes").has(promo))
			throw new Failure(BAD_PROMO, "Promo code " + promo + " is not valid.");
		return promo;
	}

	private static boolean offered(JsonObject pack, String promo) {
		return !pack.has("PromoCode") || pack.get("PromoCode").getAsString().equals(promo);
	}

	private BigDecimal unitPrice(JsonObject pack, String promo) {
		BigDecimal price = new BigDecimal(pack.get("Price").getAsString());
		if (promo != null)
			price = price.multiply(BigDecimal.ONE.subtract(new BigDecimal(data.getAsJsonObject("PromoCodes").get(promo).getAsString())));
		return price.setScale(2, RoundingMode.HALF_UP);
	}

	private JsonObject pack(long id) {
		for (JsonElement e : data.getAsJsonArray("Packages"))
			if (e.getAsJsonObject().get("Id").getAsLong() == id)
				return e.getAsJsonObject();
		return null;
	}

	private static Map<Long, Integer> items(Element req) throws Failure {
		Map<Long, Integer> items = new LinkedHashMap<Long, Integer>();
		try {
			for (Element i : children(req, "Item"))
				items.merge(Long.parseLong(i.getAttribute("packageId")), Integer.parseInt(i.getAttribute("quantity")), Integer::sum);
		} catch (NumberFormatException e) {
			throw new Failure(BAD_REQUEST, "Item needs numeric packageId and quantity.");
		}
		return items;
	}

	// ---- helpers

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
				list.add((Element) n);
		return list;
	}

	/** Trimmed text of the first child element named name; "" if absent. */
	private static String field(Element req, String name) {
		List<Element> e = children(req, name);
		return e.isEmpty() ? "" : e.get(0).getTextContent().trim();
	}

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** Mod-10 check digit over the code's digits, weights 3 and 1 from the right. */
	private static int checkDigit(String code) {
		int sum = 0;
		for (int i = 0; i < code.length(); i++)
			sum += (code.charAt(code.length() - 1 - i) - '0') * (i % 2 == 0 ? 3 : 1);
		return (10 - sum % 10) % 10;
	}

	private static byte[] barcodePng(String text) throws IOException {
		BitMatrix m = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 80);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
