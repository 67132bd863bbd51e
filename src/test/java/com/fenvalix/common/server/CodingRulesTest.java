package com.fenvalix.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.common.http.GenericHttpPostRequestProvider;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class CodingRulesTest {

    @Test
    public void encodedRecordReadsBackWithXmlDecoder() {
        RecordDTO record = new RecordDTO();
        record.setId(7L);
        record.setPostedDate(1000L);
        // Quotes, angle brackets and an ampersand must be escaped by the encoder to read back
        // unchanged.
        record.setScope("a <scope> & \"quotes\" 'too'");
        Map<String, Serializable> values = new HashMap<String, Serializable>();
        values.put("count", 3L);
        values.put("name", "x&y");
        // 3 and 3L are unequal, so the map comparison also checks that Integer and Long survive.
        values.put("small", 3);
        record.setValues(values);

        byte[] xml = new DefaultRequestEncoder().encode(record);
        RecordDTO decoded;
        // Given RecordDTO's class loader so the decoder can find that class.
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml), null, null,
                RecordDTO.class.getClassLoader())) {
            decoded = (RecordDTO) decoder.readObject();
        }

        assertEquals(Long.valueOf(7), decoded.getId());
        assertEquals(Long.valueOf(1000), decoded.getPostedDate());
        assertEquals(record.getScope(), decoded.getScope());
        // A field that was never set reads back as null.
        assertNull(decoded.getPostedByUserId());
        assertEquals(values, decoded.getValues());
    }

    @Test
    public void postParametersFormTheBodyUnlessARawBodyIsSent() throws Exception {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("a", "1");
        parameters.put("b", "x y");

        HttpPost form = (HttpPost) new GenericHttpPostRequestProvider("127.0.0.1/post",
                new HashMap<String, String>(), parameters).generateRequest();
        assertEquals("http://127.0.0.1/post", form.getURI().toString());
        // Form encoding turns the space into "+".
        assertEquals("a=1&b=x+y", EntityUtils.toString(form.getEntity()));

        // With a raw body the parameters move to the query string, and the euro sign checks that
        // non-ASCII text survives.
        HttpPost raw = (HttpPost) new GenericHttpPostRequestProvider("127.0.0.1/post",
                new HashMap<String, String>(), parameters, "<body>\u20ac</body>").generateRequest();
        assertEquals("a=1&b=x+y", raw.getURI().getRawQuery());
        assertEquals("<body>\u20ac</body>", EntityUtils.toString(raw.getEntity()));
    }
}
