/*
 * Lets a JAX-RS runtime turn a JSON request body into a JSONObject and turn a JSONObject back into
 * a response body. Because of @Provider, the runtime registers the class and calls isReadable or
 * isWriteable before it calls readFrom or writeTo. Both checks accept only the exact JSONObject
 * class, so a subclass such as DataRecord does not match on its own type.
 */
package asp.rs.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a request body into a JSONObject and writes a JSONObject indented by 2, in UTF-8.
 */
@Provider
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class JSONObjectProvider implements MessageBodyReader<JSONObject>, MessageBodyWriter<JSONObject> {

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == JSONObject.class;
    }

    @Override
    public JSONObject readFrom(Class<JSONObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        // The JSONTokener reads straight from the stream. A body that is not a single JSON object
        // makes the constructor throw a JSONException rather than an IOException.
        return new JSONObject(new JSONTokener(entityStream));
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == JSONObject.class;
    }

    @Override
    public void writeTo(JSONObject json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // Nested levels are indented by 2 spaces. The bytes are always UTF-8, whatever charset
        // mediaType carries, and the stream is neither flushed nor closed here.
        entityStream.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
