/*
 * Pulls one order reply from a stream with kXML and copies attribute values into a single reused
 * OrderDetail. parse walks every event and dispatches each start tag by its lowercased name.
 * errcode supplies the code and description, orderinfo the item fields, and msg a numeric code.
 * getResult hands back that same object, so a reference kept from one parse is reset and refilled
 * by the next.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fills an OrderDetail from the attributes of errcode, orderinfo and msg elements; tag and
 * attribute names are matched case-insensitively.
 */
public final class OrderResponseParser {
	private OrderDetail result;
	private KXmlParser parser;

	public OrderResponseParser() {
		parser = new KXmlParser();
		result = new OrderDetail();
	}

	public final void parse(InputStream inputStream) {
		// Missing input leaves the previous result untouched, because reset is skipped.
		if (parser == null || result == null || inputStream == null) {
			return;
		}
		result.reset();
		try {
			parser.setInput(inputStream, null);
			// 1 marks the end of the document, 2 a start tag
			while (parser.getEventType() != 1) {
				// next() advances before the loop test reads the event type again, so the end
				// event stops the loop right after it is returned.
				switch (parser.next()) {
				case 2:
					String tagAttributeName = parser.getName().toLowerCase();
					String nodeName = parser.getName();
					// Every start tag name is printed through logError, not only errors.
					logError(nodeName);
					if (tagAttributeName != null) {
						if (tagAttributeName.equals("errcode")) {
							int count = parser.getAttributeCount();
							if (count > 0) {
								for (int i = 0; i < count; i++) {
									 tagAttributeName = parser.getAttributeName(i)
											.toLowerCase();
								 // Attributes other than val and desc are ignored; a repeated
								 // attribute overwrites the earlier value.
								 if (tagAttributeName.equals("val")) {
									result.errCode = parser.getAttributeValue(i);
								} else if (tagAttributeName.equals("desc")) {
									result.errDesc = parser.getAttributeValue(i);
								}
								}
							}
						} else if(tagAttributeName.equals("orderinfo")){
							System.out.println("Tag Nums:"+parser.getAttributeCount());
							int count = parser.getAttributeCount();
							if (count > 0) {
								for (int i = 0; i < count; i++) {
									tagAttributeName = parser.getAttributeName(i)
											.toLowerCase();

									if (tagAttributeName.equals("serviceid")) {
										result.serviceId = parser.getAttributeValue(i);
									} else {
										if (tagAttributeName.equals("message")) {
											result.message = parser.getAttributeValue(i);
										} else {
											if (tagAttributeName.equals("url")) {
												result.url = parser.getAttributeValue(i);
											} else {
												if (tagAttributeName.equals("size") || tagAttributeName.equals("songsize")) {
													// Integer.parseInt throws NumberFormatException on a
													// non-numeric size, price, fullscreen or msg val. It
													// is not caught here, so it leaves parse with only
													// the fields filled so far.
													result.size = Integer.parseInt(parser.getAttributeValue(i));
												} else if (tagAttributeName.equals("format") || tagAttributeName.equals("songformat")) {
													result.format = parser.getAttributeValue(i);
												} else if (tagAttributeName.equals("price")) {
													int price = Integer.parseInt(parser
															.getAttributeValue(i));
													// Price is read in hundredths: 1205 gives 12.05,
													// 1250 gives 12.50, 5 gives 0.05 and 0 gives "0".
													result.price = (price != 0 ? new StringBuffer(
															String.valueOf(price / 100)).append(price % 100 < 10 ? ".0" : ".")
													.append(price % 100).toString() : "0");
												} else {
													if (tagAttributeName.equals("explain")) {
														result.explain = parser.getAttributeValue(i);
													} else {
														if (tagAttributeName.equals("remark")) {
															// remark is read and its value discarded.
															parser.getAttributeValue(i);
														} else {
															if (tagAttributeName.equals("name") || tagAttributeName.equals("songname")) {
																result.songName = parser.getAttributeValue(i);
															} else {
																if (tagAttributeName.equals("artist") || tagAttributeName.equals("singername")) {
																	result.singerName = parser.getAttributeValue(i);
																} else {
																	if (tagAttributeName.equals("downloadaddress")) {
																		result.downloadAddress =parser.getAttributeValue(i);
																	} else {
																		if (tagAttributeName.equals("fullscreen")){
																			result.fullScreen=Integer.parseInt(parser.getAttributeValue(i));
																		} else {
																			if (tagAttributeName.equals("wappath")){
																				result.wapPath=parser.getAttributeValue(i);
	}}}}}}}}}}}}

							}

						} else {
							if (tagAttributeName.equals("msg")) {
								int count = parser.getAttributeCount();
								if (count > 0) {
									for (int i = 0; i < count; i++) {
										tagAttributeName = parser
												.getAttributeName(i).toLowerCase();
										if (tagAttributeName.equals("val")) {
											result.msgCode = Integer
													.parseInt(parser.getAttributeValue(i));
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML or a read failure is only logged; fields set before the failure stay
			// in result.
			logError(e.toString());
		} catch (IOException e) {
			logError(e.toString());
		}
	}

	public final OrderDetail getResult() {
		return result;
	}

	private static void logError(String errorMsg) {
		System.out.println("XmlParser@" + errorMsg);
	}
}
