/*
 * Stand-in for an airline's AIMS e-crew server: not part of the app. It does the server's side of
 * the roster download (UpdateService) on 127.0.0.1, from the crew data file beside it (crew.txt):
 * - POST /wtouch/wtouch.exe/verify checks the Base64 crew id (Crew_Id) and the MD5 password (Crm,
 *   or the plain password in AD) and opens a session (cookie AIMSSESSION, a "Please Wait" page);
 *   a wrong one answers a failed log-on page;
 * - GET /wtouch/perinfo.exe/index, the e-crew main page, carries the crew's news (unconfirmed
 *   changes, next period published, new messages); GET /wtouch/perinfo.exe/confirm confirms the
 *   changes;
 * - POST /wtouch/perinfo.exe/crwsche (nDays, cal1 dd/MM/yyyy, times_format: 3 local, else UTC)
 *   builds the roster for exactly that period from the duty rotation, keeps it under /rep/ and
 *   answers a page naming it; the roster is in the format the crew data names ("new": table rows
 *   of <td class="sNN"> cells, "classic": absolutely placed <DIV> cells).
 * Alone: java stubs/host/standin/AimsServer.java [port] [crewfile]   (from the project root)
 * The app reaches it through Setup: airline "custom aims server", server address
 * http://127.0.0.1:PORT. Tests change the crew data with set() and setDay().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AimsServer {

	public static final String CREW_FILE = "stubs/host/standin/crew.txt";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("ddMMM", Locale.ENGLISH), MONTHDAY = DateTimeFormatter.ofPattern("MMMdd", Locale.ENGLISH);
	static final DateTimeFormatter WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH);

	final int iPort;
	HttpServer server;

	// crew data
	final Map<String, String> values = new HashMap<String, String>();
	final List<String> messages = new ArrayList<String>(), rotation = new ArrayList<String>();
	final Map<String, String> codes = new LinkedHashMap<String, String>(), deadheads = new HashMap<String, String>();
	final Map<Integer, String> memos = new HashMap<Integer, String>();

	final Set<String> sessions = new HashSet<String>();
	final Map<String, String> reports = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		AimsServer server = new AimsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : CREW_FILE));
		server.start();
		System.out.println("AIMS e-crew stand-in at " + server.getBaseUrl() + " (Ctrl-C stops it)");
	}

	public AimsServer(int port) throws IOException {
		this(port, new File(CREW_FILE));
	}

	public AimsServer(int port, File crewFile) throws IOException {
		iPort = port;
		load(new String(Files.readAllBytes(crewFile.toPath()), StandardCharsets.UTF_8));
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Crew data: one "key=value" a line, "#" starts a comment; see crew.txt. */
	public synchronized void load(String sText) {
		values.clear(); messages.clear(); rotation.clear(); codes.clear(); deadheads.clear(); memos.clear();
		for (String sLine : sText.split("\n")) {
			sLine = sLine.trim();
			if (sLine.isEmpty() || sLine.startsWith("#") || !sLine.contains("=")) continue;
			set(sLine.substring(0, sLine.indexOf('=')).trim(), sLine.substring(sLine.indexOf('=') + 1).trim());
		}
	}

	/** One crew data line: message, code, dh, memo and day add an entry, other keys replace their value. */
	public synchronized void set(String sKey, String sValue) {
		String[] sa = sValue.split("\\|", 2);
		if (sKey.equals("message")) messages.add(sValue);
		else if (sKey.equals("code")) codes.put(sa[0], sa[1]);
		else if (sKey.equals("dh")) deadheads.put(sa[0], sa[1]);
		else if (sKey.equals("memo")) memos.put(Integer.parseInt(sa[0]), sa[1]);
		else if (sKey.equals("day")) rotation.add(sValue);
		else values.put(sKey, sValue);
	}

	/** Replaces day n (1 = the anchor day) of the duty rotation. */
	public synchronized void setDay(int n, String sDuty) {
		rotation.set(n - 1, sDuty);
	}

	String get(String sKey) {
		return values.containsKey(sKey) ? values.get(sKey) : "";
	}

	// ---- HTTP ----

	void handle(HttpExchange exchange) throws IOException {
		try {
			String sPath = exchange.getRequestURI().getPath();
			Map<String, String> form = new HashMap<String, String>();
			String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String sQuery = exchange.getRequestURI().getRawQuery();
			for (String sPair : (sBody + "&" + (sQuery == null ? "" : sQuery)).split("&")) {
				if (sPair.contains("=")) form.put(sPair.substring(0, sPair.indexOf('=')), sPair.substring(sPair.indexOf('=') + 1));
			}
			if (!get("delay").isEmpty()) Thread.sleep(Long.parseLong(get("delay")));

			String sCookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
			String sSession = sCookie.contains("AIMSSESSION=") ? sCookie.replaceAll(".*AIMSSESSION=([^;]*).*", "$1") : "";
			String sHtml = null;
			synchronized (this) {
				if (sPath.equals("/wtouch/wtouch.exe/verify")) sHtml = verify(form, exchange);
				else if (sPath.startsWith("/rep/")) sHtml = reports.get(sPath);
				else if (sPath.startsWith("/wtouch/perinfo.exe/") && !sessions.contains(sSession)) sHtml = logon();
				else if (sPath.equals("/wtouch/perinfo.exe/index")) sHtml = index();
				else if (sPath.equals("/wtouch/perinfo.exe/confirm")) {
					values.put("changes", "");
					sHtml = page("<p>Thank you, your roster is confirmed.</p><a href=\"/wtouch/perinfo.exe/index\">main page</a>");
				}
				else if (sPath.equals("/wtouch/perinfo.exe/crwsche")) sHtml = request(form);
				else if (sPath.equals("/") || sPath.startsWith("/wtouch/")) sHtml = logon();
			}
			byte[] baHtml = (sHtml == null ? "<html><body>not found</body></html>" : sHtml).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(sHtml == null ? 404 : 200, baHtml.length);
			OutputStream out = exchange.getResponseBody();
			out.write(baHtml);
			out.close();
		} catch (Exception e) {
			System.err.println("AIMS stand-in: " + e);
		} finally {
			exchange.close();
		}
	}

	String verify(Map<String, String> form, HttpExchange exchange) throws Exception {
		String b64CrewId = Base64.getEncoder().encodeToString(get("id").getBytes(StandardCharsets.UTF_8));
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(get("password").getBytes(StandardCharsets.UTF_8))) md5.append(String.format("%02x", b));
		if (!is(form.get("Crew_Id"), b64CrewId) || !(is(form.get("Crm"), md5.toString()) || is(form.get("AD"), get("password")))) {
			return page("<p>Invalid crew id or password</p>");
		}
		String sSession = Long.toHexString(Double.doubleToLongBits(Math.random()));
		sessions.add(sSession);
		exchange.getResponseHeaders().add("Set-Cookie", "AIMSSESSION=" + sSession + "; Path=/");
		return "<html><head><title>e-Crew</title><meta http-equiv=\"refresh\" content=\"0; url=/wtouch/perinfo.exe/index\"></head><body>Please Wait...</body></html>";
	}

	/** A posted value as sent (the app posts Base64 unencoded) or URL-decoded. */
	static boolean is(String sRaw, String sExpected) throws Exception {
		return sRaw != null && (sRaw.equals(sExpected) || URLDecoder.decode(sRaw, "UTF-8").equals(sExpected));
	}

	static String page(String sBody) {
		return "<html><head><title>e-Crew</title></head><body>" + sBody + "</body></html>";
	}

	String logon() {
		return "<html><head><title>e-Crew log-on</title></head><body><form method=\"post\" action=\"/wtouch/wtouch.exe/verify\">"
				+ "<input name=\"Crew_Id\"> <input name=\"Crm\" type=\"password\"> <input type=\"submit\" value=\"log on\"></form></body></html>";
	}

	String index() {
		StringBuilder sb = new StringBuilder("<h3>" + get("name") + " (" + get("id") + ")</h3>");
		if (!get("changes").isEmpty()) sb.append("<p>You have unconfirmed changes: " + get("changes") + " <a href=\"/wtouch/perinfo.exe/confirm\">confirm</a></p>");
		if (get("published").equals("yes")) sb.append("<p>The next roster period has been published.</p>");
		if (!messages.isEmpty()) sb.append("<p>You have new messages:</p><ul><li>" + String.join("</li><li>", messages) + "</li></ul>");
		sb.append("<form method=\"post\" action=\"/wtouch/perinfo.exe/crwsche\">days <input name=\"nDays\" value=\"31\"> from <input name=\"cal1\">"
				+ " <select name=\"times_format\"><option value=\"2\">UTC</option><option value=\"3\">local</option></select> <input type=\"submit\" value=\"detailed schedule\"></form>");
		return page(sb.toString());
	}

	String request(Map<String, String> form) throws Exception {
		LocalDate start;
		int nDays;
		try {
			start = LocalDate.parse(URLDecoder.decode(form.get("cal1"), "UTF-8"), DATE);
			nDays = Integer.parseInt(form.get("nDays"));
		} catch (Exception e) {
			return page("<p>Invalid request: " + e.getMessage() + "</p>");
		}
		String sName = "/rep/R" + (reports.size() + 1) + ".htm";
		reports.put(sName, roster(start, Math.max(1, nDays), !"3".equals(form.get("times_format"))));
		return page("<p>Please wait..</p><script>window.location=\"" + sName + "\";</script><a href=\"" + sName + "\">detailed schedule</a>");
	}

	// ---- roster ----

	/** Builds the roster of nDays from start out of the rotation (rotation day 1 falls on the anchor date). */
	String roster(LocalDate start, int nDays, boolean bUTC) {
		ZoneId zone = bUTC ? ZoneOffset.UTC : ZoneId.of(get("zone"));
		boolean bClassic = get("format").equals("classic");
		DateTimeFormatter day = bClassic ? MONTHDAY : DAY;
		LocalDate anchor = LocalDate.parse(get("anchor"), DATE);
		List<LocalDate> dates = new ArrayList<LocalDate>();
		List<List<String>> columns = new ArrayList<List<String>>();
		List<String> dhLines = new ArrayList<String>(), memoLines = new ArrayList<String>(), blocks = new ArrayList<String>(), duties = new ArrayList<String>();
		int iBlock = 0, iDuty = 0, iRows = 0;

		for (int i = 0; i < nDays; i++) {
			LocalDate date = start.plusDays(i);
			int iDay = (int) Math.floorMod(date.toEpochDay() - anchor.toEpochDay(), (long) rotation.size());
			String sCI = null, sCO = null;
			int iDayBlock = 0;
			List<List<String>> elements = new ArrayList<List<String>>();
			for (String sItem : rotation.get(iDay).split(",")) {
				String[] t = sItem.trim().split("\\s+");
				if (t[0].equals("CI")) sCI = t[1];
				else if (t[0].equals("CO")) sCO = t[1];
				else if (t[0].equals("DH")) {
					// flight, off, dep, arr, on; listed in the dead-heading box
					elements.add(new ArrayList<String>(List.of(t[1], time(t[4], date, zone), t[2], t[3], time(t[5], date, zone))));
					String sDescription = deadheads.containsKey(t[1]) ? deadheads.get(t[1]) : "POSITIONING";
					dhLines.add(String.format("%-5s%-20.19s%-7s%-5s%s", t[1].replaceAll("\\d", ""), sDescription, date.format(day), t[2], t[1]));
				} else if (t.length == 5) {
					elements.add(new ArrayList<String>(List.of(t[0], time(t[3], date, zone), t[1], t[2], time(t[4], date, zone))));
					iDayBlock += minutes(t[4]) - minutes(t[3]);
				} else {
					List<String> element = new ArrayList<String>(List.of(t[0]));
					for (int j = 1; j < t.length; j++) element.add(time(t[j], date, zone));
					elements.add(element);
				}
			}
			int iDayDuty = sCI != null && sCO != null ? minutes(sCO) - minutes(sCI) : 0;
			iBlock += iDayBlock;
			iDuty += iDayDuty;
			blocks.add(String.format("%02d:%02d", iDayBlock / 60, iDayBlock % 60));
			duties.add(String.format("%02d:%02d", iDayDuty / 60, iDayDuty % 60));
			// one column a day: the elements one below the other, an empty cell between them;
			// the check-in follows the first flight number, the check-out ends the last element
			List<String> cells = new ArrayList<String>();
			for (int k = 0; k < elements.size(); k++) {
				List<String> element = elements.get(k);
				if (k > 0) cells.add("");
				if (k == 0 && sCI != null) element.add(1, time(sCI, date, zone));
				if (k == elements.size() - 1 && sCO != null) element.add(time(sCO, date, zone));
				cells.addAll(element);
			}
			if (memos.containsKey(iDay + 1)) memoLines.add(date.format(DATE) + " " + memos.get(iDay + 1));
			dates.add(date);
			columns.add(cells);
			iRows = Math.max(iRows, cells.size());
		}
		for (List<String> cells : columns) while (cells.size() < iRows) cells.add("");

		String sPeriod = start.format(DATE) + " to " + start.plusDays(nDays - 1).format(DATE);
		String sTimes = (bUTC ? "All times in UTC" : "All times in local time") + ", base " + get("zone");
		List<String> codeLines = new ArrayList<String>();
		for (Map.Entry<String, String> code : codes.entrySet()) codeLines.add(code.getKey() + "|" + code.getValue());
		String sBlock = hours(iBlock), sDuty = hours(iDuty);
		StringBuilder sb = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
				+ "<title>Personal Crew Schedule</title><style type=\"text/css\">");

		if (bClassic) {
			sb.append("DIV{position:absolute;font-family:monospace;font-size:10px;white-space:nowrap}</style></head><body>\n");
			div(sb, 10, 10, 280, 1, "Crew: " + get("id") + " " + get("name"));
			div(sb, 10, 300, 500, 1, "PERSONAL CREW SCHEDULE FROM " + sPeriod.toUpperCase());
			div(sb, 24, 300, 500, 2, sTimes);
			// date line, weekday line, duty lines, then each day's block and duty time (labelled to the right)
			int iTop = 80 + 12 * iRows;
			for (int c = 0; c < dates.size(); c++) {
				div(sb, 44, 10 + 50 * c, 48, 3, dates.get(c).format(day));
				div(sb, 56, 10 + 50 * c, 48, 3, dates.get(c).format(WEEKDAY));
				for (int r = 0; r < iRows; r++) div(sb, 70 + 12 * r, 10 + 50 * c, 48, 4, columns.get(c).get(r));
				div(sb, iTop, 10 + 50 * c, 48, 5, blocks.get(c));
				div(sb, iTop + 12, 10 + 50 * c, 48, 5, duties.get(c));
			}
			div(sb, iTop, 10 + 50 * dates.size(), 48, 5, "Block");
			div(sb, iTop + 12, 10 + 50 * dates.size(), 48, 5, "Duty");
			box(sb, iTop + 40, 10, "CODE EXPLANATIONS", "CODE|DESCRIPTION", codeLines);
			box(sb, iTop + 40, 250, "(*)DEAD-HEADING", String.format("%-5s%-20s%-7s%-5s%s", "CODE|", "DESCRIPTION", "Date", "Dep", "Flt"), dhLines);
			box(sb, iTop + 40, 560, "MEMOS", "DATE       MEMO", memoLines);
		} else {
			sb.append("td{font-family:monospace;font-size:9px;vertical-align:top;white-space:nowrap}</style></head><body><table>\n");
			row(sb, 1, List.of("Personal Crew Schedule"));
			row(sb, 2, List.of(get("id") + " " + get("name"), "Period: " + sPeriod, sTimes));
			List<String> dateRow = new ArrayList<String>();
			for (LocalDate date : dates) dateRow.add(date.format(DAY) + "<br>" + date.format(WEEKDAY));
			row(sb, 3, dateRow);
			for (int r = 0; r < iRows; r++) {
				List<String> dutyRow = new ArrayList<String>();
				for (List<String> cells : columns) dutyRow.add(cells.get(r));
				row(sb, 4, dutyRow);
			}
			row(sb, 1, List.of("&nbsp;"));
			row(sb, 5, List.of("CODE EXPLANATIONS", "TOTALS", "MEMOS", "DEAD HEADING"));
			codeLines.add(0, "CODE|DESCRIPTION");
			memoLines.add(0, "DATE MEMO");
			dhLines.add(0, String.format("%-5s%-20s%-7s%-5s%s", "CODE", "DESCRIPTION", "DATE", "DEP", "FLT"));
			row(sb, 6, List.of(String.join("<br>", codeLines), "Block " + sBlock + "<br>Duty " + sDuty,
					String.join("<br>", memoLines), String.join("<br>", dhLines).replace(" ", "&nbsp;")));
			sb.append("</table>");
		}
		return sb.append("</body></html>\n").toString();
	}

	static void row(StringBuilder sb, int iClass, List<String> cells) {
		sb.append("<tr>");
		for (String sCell : cells) sb.append("<td class=\"s" + iClass + "\">" + sCell + "</td>");
		sb.append("</tr>\n");
	}

	static void div(StringBuilder sb, int iTop, int iLeft, int iWidth, int iClass, String sText) {
		sb.append("<DIV STYLE=\"top:" + iTop + "px; left:" + iLeft + "px; width:" + iWidth + "px;\" class=\"S" + iClass + "\">"
				+ sText.replace(" ", "&nbsp;") + "</DIV>\n");
	}

	/** A classic info box: headline, label line, then one line each 12px lower, all at one left. */
	static void box(StringBuilder sb, int iTop, int iLeft, String sHeadline, String sLabel, List<String> lines) {
		div(sb, iTop, iLeft, 230, 6, sHeadline);
		div(sb, iTop + 12, iLeft, 230, 6, sLabel);
		for (int i = 0; i < lines.size(); i++) div(sb, iTop + 24 + 12 * i, iLeft, 230, 7, lines.get(i));
	}

	/** hh:mm of the rotation (UTC) on that date, in the roster's zone. */
	static String time(String sTime, LocalDate date, ZoneId zone) {
		return LocalTime.parse(sTime).atDate(date).atOffset(ZoneOffset.UTC).atZoneSameInstant(zone).toLocalTime().toString();
	}

	static int minutes(String sTime) {
		return LocalTime.parse(sTime).toSecondOfDay() / 60;
	}

	static String hours(int iMinutes) {
		return String.format("%d:%02d", iMinutes / 60, iMinutes % 60);
	}
}
