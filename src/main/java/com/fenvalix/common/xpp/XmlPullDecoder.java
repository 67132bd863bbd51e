/*
 * Decodes an XML object graph into a Serializable by walking XmlPull events and building objects
 * on two stacks. An object element creates an instance. Leaf elements (string, long, int) push
 * values. Each void element records a property or method name, and at its end tag it applies the
 * most recent value to the object beneath it. When the document ends, the top of the object stack
 * is returned.
 */
package com.fenvalix.common.xpp;

import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.common.datastore.serialization.UserDTO;
import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.server.IResponseDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullDecoder implements IResponseDecoder {

    /**
     * Wraps the bytes in a stream and delegates, so both overloads share one parsing path.
     */
    public Serializable decode(byte[] response) {

        return decode(new ByteArrayInputStream(response));
    }

    public Serializable decode(InputStream is) {

        // Start time for the elapsed-milliseconds debug line written in the finally block.
        long start = System.currentTimeMillis();
        try {


            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();

            parser.setInput(is, "utf8");

            // The first next() moves past the start-document event, so the loop starts at the
            // first real event.
            int event = parser.next();

            // These flags record which leaf element is open, so that a TEXT event knows whether to
            // push a Long, push an Integer or replace a string placeholder.
            boolean isString = false;
            boolean isLong = false;
            boolean isInt = false;

            // objects holds built instances, leaf values and string placeholders; propertyMethods
            // holds one entry per open void element, so each void end tag pops exactly what its
            // start tag pushed.
            Stack objects = new Stack();
            Stack propertyMethods = new Stack();
            while (event != XmlPullParser.END_DOCUMENT) {

                // getName() returns null for TEXT events, which is why name is only compared
                // inside the tag branches.
                String name = parser.getName();

                if (event == XmlPullParser.START_TAG) {

                    // Only an object element with exactly one attribute is instantiated, and that
                    // attribute's value is taken as the class name whatever the attribute is
                    // called.
                    if (name.equals("object") && parser.getAttributeCount() == 1) {

                        String clazz = parser.getAttributeValue(0);

                        try {
                            // Only the types that this decoder fills are built: the two DTOs and
                            // java.util lists and maps; any other class is refused unloaded.
                            Class<?> c = Class.forName(clazz, false, XmlPullDecoder.class.getClassLoader());
                            // For example, java.util.ArrayList passes the check, while
                            // java.util.Date is refused because it is neither a List nor a Map.
                            if (c != RecordDTO.class && c != UserDTO.class && !(clazz.startsWith("java.util.")
                                    && (List.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)))) {
                                throw new IllegalArgumentException("Class not allowed: " + clazz);
                            }
                            // newInstance needs an accessible no-argument constructor; if it
                            // fails, control goes to the catch below.
                            Object o = c.newInstance();

                            // The instance stays on the stack after its own end tag, which does
                            // nothing; the end tag of the enclosing void is what pops it.
                            objects.push(o);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A null keeps the stack aligned with the elements that follow.
                            objects.push(null);
                        }

                    } else if (name.equals("void") && parser.getAttributeCount() == 1) {

                        String attribute = parser.getAttributeName(0);
                        String value = parser.getAttributeValue(0);

                        // Property and method names go onto the same stack; the end-tag branch
                        // tells them apart only by the name itself.
                        if ("property".equals(attribute)) {
                            propertyMethods.push(value);
                        } else if ("method".equals(attribute)) {
                            propertyMethods.push(value);
                        } else {
                            // A null entry keeps pushes and pops paired even for void elements
                            // that are ignored.
                            propertyMethods.push(null);
                        }
                    } else if (name.equals("void")) {
                        propertyMethods.push(null);
                    } else if (name.equals("string")) {

                        isString = true;
                        // The empty placeholder means an element with no text still yields "",
                        // since no TEXT event arrives to replace it.
                        objects.push("");
                    } else if (name.equals("long")) {
                        // Long and int elements push nothing here; their value is pushed only when
                        // non-blank text arrives.
                        isLong = true;
                    } else if (name.equals("int")) {
                        isInt = true;
                    }
                } else if (event == XmlPullParser.END_TAG) {

                    if (name.equals("object")) {

                    } else if (name.equals("string")) {
                        isString = false;
                    } else if (name.equals("long")) {
                        isLong = false;
                    } else if (name.equals("int")) {
                        isInt = false;
                    } else if (name.equals("void")) {

                        // This pops the entry pushed by the matching void start tag.
                        String currentPropertyMethod = (String) propertyMethods.pop();

                        if (currentPropertyMethod != null) {
                            if ("add".equals(currentPropertyMethod)) {

                                // For example, with the stack [list, "a"], "a" is popped and added
                                // to the list, which stays on the stack for later elements.
                                Object o = objects.pop();

                                ((List) objects.peek()).add(o);
                            } else if ("put".equals(currentPropertyMethod)) {

                                // The key was pushed before the value, so the value is popped
                                // first. For example, [map, "k", 5L] gives map.put("k", 5L) and
                                // leaves [map].
                                Serializable o = (Serializable) objects.pop();
                                String s = (String) objects.pop();

                                ((Map) objects.peek()).put(s, o);
                            } else {

                                // The value is popped but the target is only peeked, so later void
                                // elements can keep setting fields on the same object.
                                Object o = objects.pop();

                                Object object = objects.peek();

                                // Names other than the ones listed here, and targets that are
                                // neither DTO, consume the value without applying it.
                                if (object instanceof RecordDTO) {
                                    RecordDTO record = (RecordDTO) object;

                                    if (currentPropertyMethod.equals("id")) {
                                        record.setId((Long) o);
                                    } else if (currentPropertyMethod.equals("postedDate")) {
                                        record.setPostedDate((Long) o);
                                    } else if (currentPropertyMethod.equals("postedByUserId")) {
                                        record.setPostedByUserId((String) o);
                                    } else if (currentPropertyMethod.equals("scope")) {
                                        record.setScope((String) o);
                                    } else if (currentPropertyMethod.equals("values")) {
                                        record.setValues((Map) o);
                                    }
                                } else if (object instanceof UserDTO) {
                                    UserDTO user = (UserDTO) object;
                                    if (currentPropertyMethod.equals("name")) {
                                        user.setName((String) o);
                                    } else if (currentPropertyMethod.equals("createdDate")) {
                                        user.setCreatedDate((Long) o);
                                    }
                                }
                            }

                        }
                    }
                } else if (event == XmlPullParser.TEXT) {

                    String text = parser.getText();
                    String s = text.trim();
                    // Trimming skips whitespace-only text between tags. A NumberFormatException
                    // from malformed digits is not caught by this method and propagates to the
                    // caller.
                    if (s.length() != 0 && isLong) {
                        objects.push(Long.parseLong(s));
                    } else if (s.length() != 0 && isInt) {
                        objects.push(Integer.parseInt(s));
                    } else if (isString) {
                        // The string placeholder is replaced with the untrimmed text, so
                        // surrounding whitespace is kept.
                        objects.pop();
                        objects.push(text);
                    }
                }


                event = parser.next();

            }

            if (!objects.isEmpty()) {
                // In a well-formed document this is the root object, because every nested value
                // has been consumed by its void element.
                return (Serializable) objects.peek();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XmlPullParserException e) {
            // After a parse error the exception is printed and the method falls through to return
            // null.
            e.printStackTrace();
        }
        finally {
            // Logged on every exit path, including when an exception is thrown.
            Logger.logDebug("PULL PARSER - FINISHED ... " + (System.currentTimeMillis() - start));
        }

        return null;
    }
}
