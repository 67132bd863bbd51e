/*
 * Serializes a request object into XML in the layout that java.beans.XMLDecoder reads, and returns
 * the bytes for an HTTP body. The public encode writes the enclosing java element and hands the
 * content to the private encode, which picks an element by runtime type. Anything that is not a
 * supported scalar becomes an object element whose children come from encodeProperties. That
 * method calls encode again for each map entry, list item or DTO property, so this mutual
 * recursion handles nesting of any depth.
 */
package com.fenvalix.common.server;

import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.common.datastore.serialization.UserDTO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class DefaultRequestEncoder implements IRequestEncoder {

    @Override
    public byte[] encode(Object object) {
        // The whole document is built in memory, and IOException from the buffer writes is
        // rethrown unchecked because the interface method declares no checked exceptions.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write("<java version=\"1.6.0\" class=\"java.beans.XMLDecoder\">\n".getBytes());
            encode(object, bos);
            bos.write("</java>".getBytes());
        } catch (IOException e) {
			throw new RuntimeException(e);
		}

        System.err.println("ENCODED: " + bos.toString());
		return bos.toByteArray();
	}

    /**
     * Only String, Long, Integer, Double, Float and Boolean become primitive elements. Other types
     * fall through to <object>, and a null value throws NullPointerException at getClass().
     */
    private void encode(Object object, OutputStream os) throws IOException {
        if (object instanceof String) {
            os.write(("<string>" + escapeXml((String) object) + "</string>").getBytes());
        } else if (object instanceof Long) {
            os.write(("<long>" + object + "</long>").getBytes());
        } else if (object instanceof Integer) {
            os.write(("<int>" + object + "</int>").getBytes());
        } else if (object instanceof Double) {
            os.write(("<double>" + object + "</double>").getBytes());
        } else if (object instanceof Float) {
            os.write(("<float>" + object + "</float>").getBytes());
        } else if (object instanceof Boolean) {
            os.write(("<boolean>" + object + "</boolean>").getBytes());
        } else {
            // For example, a HashMap opens as <object class="java.util.HashMap">, while a type
            // that no branch in encodeProperties matches gets an object element with no children.
            os.write(("<object class=\"" + object.getClass().getName() + "\">").getBytes());
            encodeProperties(object, os);
            os.write("</object>".getBytes());
        }
    }

    // Escapes markup characters so string values cannot alter the XML structure.
    private static String escapeXml(String value) {
        // For example, a&b<c becomes a&amp;b&lt;c; a character outside the five listed is copied
        // unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void encodeProperties(Object object, OutputStream os) throws IOException {
        if (object instanceof Map<?, ?>) {
            // This cast is unchecked, and keys and values still pass through the general encode,
            // so each is written according to its runtime type.
            Map<String, String> map = (Map<String, String>) object;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Each entry becomes a put call holding the key and then the value, which
                // XMLDecoder replays on the new map; list items use add in the same way.
                os.write("<void method=\"put\">".getBytes());
                encode(entry.getKey(), os);
                encode(entry.getValue(), os);
                os.write("</void>".getBytes());
            }
        } else if (object instanceof List<?>) {
            List<?> list = (List<?>) object;
            for (Object item : list) {
                os.write("<void method=\"add\">".getBytes());
                encode(item, os);
                os.write("</void>".getBytes());
            }
        } else if (object instanceof RecordDTO) {
            RecordDTO recordDTO = (RecordDTO) object;
            // Properties are written in this fixed order, and encodeProperty drops null ones, so a
            // record with only id set yields a single property element.
            encodeProperty("id", recordDTO.getId(), os);
            encodeProperty("postedByUserId", recordDTO.getPostedByUserId(), os);
            encodeProperty("postedDate", recordDTO.getPostedDate(), os);
            encodeProperty("scope", recordDTO.getScope(), os);
            encodeProperty("values", recordDTO.getValues(), os);
        } else if (object instanceof UserDTO) {
            UserDTO userDTO = (UserDTO) object;
            encodeProperty("createdDate", userDTO.getCreatedDate(), os);
            encodeProperty("name", userDTO.getName(), os);
        }
    }

    private void encodeProperty(String name, Object object, OutputStream os) throws IOException {
        // A null value is left out entirely, since encode cannot take null.
        if (object != null) {
            os.write(("<void property=\"" + name + "\">").getBytes());
            encode(object, os);
            os.write("</void>".getBytes());
        }
    }

}
