package com.calverel.android.sermons.soap;

import com.calverel.android.sermons.saWebViewActivity;
import com.calverel.android.sermons.utils.GalleryItem;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import roboguice.util.Ln;

/**
 * The site's SOAP 1.1 calls. Each is a POST to SOAP_URL with Content-Type
 * "text/xml; charset=utf-8" and SOAPAction "http://localhost/soap/<Method>" (quoted), the body:
 *   <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>
 *     <Method xmlns="http://localhost/soap/"><Param>value</Param>...</Method>
 *   </soap:Body></soap:Envelope>
 * The reply holds <MethodResponse><MethodResult> (no prefix) and in it result elements whose data
 * are attributes; an absent attribute reads as the unknown value:
 *   GetLiveWebcastCount ()                 -> one <LiveWebcasts Count="n"/>
 *   GetSermonInfo (SermonID)               -> one <Sermon SermonID Title Speaker ChurchName SourceID
 *                                             ImageURL SpeakerImageURL/>, none for an unknown sermon
 *   GetGallery (Category)                  -> <GalleryItem ID Category Description ThumbnailSquareURL
 *                                             PhotoURL/> per picture
 *   SearchMapLocations (Query, Radius)     -> <MapLocation SourceID SourceDesc SourceLocation
 *                                             SourceGeoLat SourceGeoLong Image City County State
 *                                             StateCode Zip Country/> per place
 */
public class saSOAP {

	private static final String SOAP_URL = "http://localhost/soap/";
	private static final String NAMESPACE = "http://localhost/soap/";

	private static String unknownValue = "";

	/**
	 * The text that stands for an absent value in results.
	 */
	public static void setUnknownValue(String value) {
		unknownValue = value;
	}

	/**
	 * Never null: an attribute the node does not have reads as the unknown value.
	 */
	public static String getAttributeValue(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? unknownValue : attribute.getNodeValue();
	}

	/**
	 * 0 when the call fails.
	 */
	public static int GetLiveWebcastCount() {
		try {
			ArrayList<Node> results = call("GetLiveWebcastCount");
			return Integer.parseInt(getAttributeValue(results.get(0), "Count"));
		} catch (Exception e) {
			Ln.d(e, "GetLiveWebcastCount failed");
			return 0;
		}
	}

	/**
	 * Null for an unknown sermon or a failed call.
	 */
	public static SermonInfoResponse GetSermonInfo(String sid) {
		try {
			ArrayList<Node> results = call("GetSermonInfo", "SermonID", sid);
			if (results.isEmpty()) {
				Ln.d("GetSermonInfo: no sermon [" + sid + "]");
				return null;
			}
			Node n = results.get(0);
			SermonInfoResponse info = new SermonInfoResponse();
			info.SermonID = getAttributeValue(n, "SermonID");
			info.Title = getAttributeValue(n, "Title");
			info.Speaker = getAttributeValue(n, "Speaker");
			info.ChurchName = getAttributeValue(n, "ChurchName");
			info.SourceID = getAttributeValue(n, "SourceID");
			info.ImageURL = getAttributeValue(n, "ImageURL");
			info.SpeakerImageURL = getAttributeValue(n, "SpeakerImageURL");
			return info;
		} catch (Exception e) {
			Ln.d(e, "GetSermonInfo failed for [" + sid + "]");
			return null;
		}
	}

	/**
	 * Null when the call fails.
	 */
	public static ArrayList<GalleryItem> GetGallery(String cat) {
		try {
			ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
			for (Node n : call("GetGallery", "Category", cat)) {
				items.add(new GalleryItem(getAttributeValue(n, "ID"), getAttributeValue(n, "Category"),
						getAttributeValue(n, "Description"), getAttributeValue(n, "ThumbnailSquareURL"),
						getAttributeValue(n, "PhotoURL")));
			}
			return items;
		} catch (Exception e) {
			Ln.d(e, "GetGallery failed for [" + cat + "]");
			return null;
		}
	}

	/**
	 * Places matching query within radius (as text, such as "10000.00"). A failed call throws.
	 */
	public static ArrayList<saMapLocation> SearchMapLocations(String query, String radius) throws Exception {
		ArrayList<saMapLocation> locations = new ArrayList<saMapLocation>();
		for (Node n : call("SearchMapLocations", "Query", query, "Radius", radius)) {
			saMapLocation l = new saMapLocation();
			l.SourceID = getAttributeValue(n, "SourceID");
			l.SourceDesc = getAttributeValue(n, "SourceDesc");
			l.SourceLocation = getAttributeValue(n, "SourceLocation");
			l.SourceGeoLat = getAttributeValue(n, "SourceGeoLat");
			l.SourceGeoLong = getAttributeValue(n, "SourceGeoLong");
			l.Image = getAttributeValue(n, "Image");
			l.City = getAttributeValue(n, "City");
			l.County = getAttributeValue(n, "County");
			l.State = getAttributeValue(n, "State");
			l.StateCode = getAttributeValue(n, "StateCode");
			l.Zip = getAttributeValue(n, "Zip");
			l.Country = getAttributeValue(n, "Country");
			locations.add(l);
		}
		return locations;
	}

	/**
	 * Posts method with its parameters (name, value, name, value, ...) and returns the element
	 * children of <methodResult>. An HTTP error or a reply without that element throws.
	 */
	private static ArrayList<Node> call(String method, String... params) throws Exception {
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		body.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		body.append("<").append(method).append(" xmlns=\"").append(NAMESPACE).append("\">");
		for (int i = 0; i < params.length; i += 2) {
			body.append("<").append(params[i]).append(">").append(escape(params[i + 1]))
					.append("</").append(params[i]).append(">");
		}
		body.append("</").append(method).append("></soap:Body></soap:Envelope>");
		byte[] request = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(SOAP_URL).openConnection();
		try {
			conn.setConnectTimeout(saWebViewActivity.networkTimeoutMS);
			conn.setReadTimeout(saWebViewActivity.networkTimeoutMS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(request.length);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
			OutputStream out = conn.getOutputStream();
			out.write(request);
			out.close();

			InputStream in = conn.getInputStream();
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();

			NodeList result = doc.getElementsByTagName(method + "Result");
			if (result.getLength() == 0) {
				throw new Exception("SOAP reply without " + method + "Result");
			}
			ArrayList<Node> elements = new ArrayList<Node>();
			NodeList children = result.item(0).getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
					elements.add(children.item(i));
				}
			}
			return elements;
		} finally {
			conn.disconnect();
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
