import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class OrderResponseParserTest {

    private static PageCallback parse(String price) throws Exception {
        OrderResponseParser parser = new OrderResponseParser();
        parser.parse(new ByteArrayInputStream(("<response><errcode val=\"0\" desc=\"\"/>"
                + "<orderinfo url=\"http://h/Order.aspx?ID=1&amp;packid=1\" price=\"" + price + "\" name=\"n\"/>"
                + "<msg val=\"2\"/></response>").getBytes("UTF-8")));
        return parser.getResult();
    }

    @Test
    public void priceInFenBecomesYuanText() throws Exception {
        assertEquals("2.05", parse("205").price);
        assertEquals("2.50", parse("250").price);
        assertEquals("0.05", parse("5").price);
        assertEquals("0", parse("0").price);
        PageCallback result = parse("200");
        assertEquals("0", result.errCode);
        assertEquals(2, result.msgCode);
        assertEquals("http://h/Order.aspx?ID=1&packid=1", result.url);
    }
}
