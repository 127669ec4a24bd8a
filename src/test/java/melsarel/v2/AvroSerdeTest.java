package melsarel.v2;

import static org.junit.jupiter.api.Assertions.*;

import clojure.java.api.Clojure;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Map;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.util.Utf8;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Both classes as Kafka makes them, against the schema registry stand-in in stubs/. */
class AvroSerdeTest {
    static final Schema USER = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"User\","
        + "\"fields\":[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}");
    static Process registry;
    static String url;

    @BeforeAll
    static void startRegistry() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        registry = new ProcessBuilder(java, "stubs/SchemaRegistry.java", String.valueOf(port))
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        url = "http://127.0.0.1:" + port;
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                if (tries > 300 || !registry.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopRegistry() {
        registry.destroy();
    }

    static AvroSerializer serializer(boolean isKey) {
        AvroSerializer serializer = new AvroSerializer();
        serializer.configure(Map.of("schema.registry.url", url), isKey);
        return serializer;
    }

    static AvroDeserializer deserializer() {
        AvroDeserializer deserializer = new AvroDeserializer();
        deserializer.configure(Map.of("schema.registry.url", url), false);
        return deserializer;
    }

    static GenericData.Record user(String name, int age) {
        GenericData.Record user = new GenericData.Record(USER);
        user.put("name", name);
        user.put("age", age);
        return user;
    }

    /** Checks the wire format and gives the value that Avro decodes with the registry's schema. */
    static Object decode(byte[] bytes, Schema expected) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        assertEquals(0, buffer.get());
        Schema schema = (Schema) Clojure.var("melsarel.v2.registry", "schema").invoke(url, buffer.getInt());
        assertEquals(expected, schema);
        return new GenericDatumReader<>(schema).read(null,
            DecoderFactory.get().binaryDecoder(bytes, 5, bytes.length - 5, null));
    }

    @Test
    void serializesARecordValueWithTheRegisteredId() throws Exception {
        GenericData.Record ada = user("Ada", 36);
        assertEquals(ada, decode(serializer(false).serialize("users", ada), USER));
    }

    @Test
    void serializesAStringKeyWithTheStringSchema() throws Exception {
        byte[] bytes = serializer(true).serialize("users", "ada");
        assertEquals(new Utf8("ada"), decode(bytes, Schema.create(Schema.Type.STRING)));
    }

    @Test
    void nullStaysNull() {
        assertNull(serializer(false).serialize("users", null));
        assertNull(serializer(false).serialize("users", new RecordHeaders(), null));
        assertNull(deserializer().deserialize("users", null));
        assertNull(deserializer().deserialize("users", new RecordHeaders(), (byte[]) null));
    }

    @Test
    void recordsComeBackEqual() {
        GenericData.Record ada = user("Ada", 36), alan = user("Alan", 41);
        AvroSerializer serializer = serializer(false);
        AvroDeserializer deserializer = deserializer();
        assertEquals(ada, deserializer.deserialize("users", serializer.serialize("users", ada)));
        RecordHeaders headers = new RecordHeaders();
        assertEquals(alan, deserializer.deserialize("users", headers, serializer.serialize("users", headers, alan)));
        serializer.close();
        deserializer.close();
    }

    @Test
    void refusesBytesItCannotRead() {
        byte[] bytes = serializer(false).serialize("users", user("Ada", 36));
        bytes[0] = 1;
        assertThrows(SerializationException.class, () -> deserializer().deserialize("users", bytes));
        byte[] unknownId = {0, 0x7f, 0, 0, 0, 2, 'a'};
        Exception e = assertThrows(Exception.class, () -> deserializer().deserialize("users", unknownId));
        assertTrue(e.getMessage().contains("not found"), e.getMessage());
    }
}
