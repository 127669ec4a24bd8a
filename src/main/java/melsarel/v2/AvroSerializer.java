/*
 * Implements the Kafka Serializer interface by delegating each method to a function in the Clojure
 * namespace kafka-avro-confluent.v2.serializer. The class loads /melsarel/v2/serializer once in
 * its static initializer. Each constructor then runs -init and stores item 1 of the result in the
 * public state field. The serialize, configure and close methods look up their function on every
 * call and hand it this followed by the Kafka arguments. Missing equals, toString, hashCode or
 * clone functions fall back to Object, while the other missing functions raise
 * UnsupportedOperationException.
 */
package melsarel.v2;

import clojure.lang.Util;

public class AvroSerializer implements org.apache.kafka.common.serialization.Serializer<Object>{

/**
 * Interned once at class load and dereferenced on every call, so the namespace can rebind a
 * function without new instances.
 */
private static final clojure.lang.Var initVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-init");
private static final clojure.lang.Var equalsVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-equals");
private static final clojure.lang.Var toStringVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-toString");
private static final clojure.lang.Var hashCodeVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-hashCode");
private static final clojure.lang.Var cloneVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-clone");
private static final clojure.lang.Var configureVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-configure");
private static final clojure.lang.Var serializeVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize");
private static final clojure.lang.Var closeVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-close");

/**
 * Looked up before the generic -serialize var; if only -serialize exists, it must handle both the
 * three- and four-argument calls.
 */
static private final clojure.lang.Var serializeStringHeadersObjectVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize-String-Headers-Object");
static private final clojure.lang.Var serializeStringObjectVar =
	clojure.lang.Var.internPrivate("kafka-avro-confluent.v2.serializer", "-serialize-String-Object");

    /**
     * Fixed after construction; this is the only per-instance data the Clojure functions see
     * through the instance they receive.
     */
    public final Object state;

static{
	// Must complete before any var is read, since it is what defines the functions the vars point
	// to.
	try { Util.loadWithClass("/melsarel/v2/serializer", AvroSerializer.class); } catch (Exception ex) { throw rethrow(ex); }
}

/**
 * For example, an -init result of [nil cfg] sets state to cfg, and a result with fewer than two
 * items makes RT.nth throw.
 */
public AvroSerializer(){
	if(initVar.isBound()){
		Object p = initVar.get();
		if(null != p) {
			Object m = ((clojure.lang.IFn)p).invoke();
// -init must return an indexed value with at least two items; item 1 becomes state.
state = clojure.lang.RT.nth(m,1);
		} else
			throw new UnsupportedOperationException("kafka-avro-confluent.v2.serializer/-init not defined");
	} else
		throw new UnsupportedOperationException("kafka-avro-confluent.v2.serializer/-init not defined");
}

/**
 * The delegate's result is cast to Boolean, so a non-Boolean return raises ClassCastException.
 */
public boolean equals(Object obj) {
	if(equalsVar.isBound()){
		Object p = equalsVar.get();
		if(null != p)
			return ((Boolean) ((clojure.lang.IFn)p).invoke(this, obj)).booleanValue();
	}
	return super.equals(obj);
}

public String toString() {
	if(toStringVar.isBound()){
		Object p = toStringVar.get();
		if(null != p)
			return (String) ((clojure.lang.IFn)p).invoke(this);
	}
	return super.toString();
}

/**
 * intValue truncates a Long result to its low 32 bits.
 */
public int hashCode() {
	if(hashCodeVar.isBound()){
		Object p = hashCodeVar.get();
		if(null != p)
			return ((Number) ((clojure.lang.IFn)p).invoke(this)).intValue();
	}
	return super.hashCode();
}

public Object clone(){
	try {
		if(cloneVar.isBound()){
			Object p = cloneVar.get();
			if(null != p)
				return ((clojure.lang.IFn)p).invoke(this);
		}
		return super.clone();
	} catch (Throwable ex) {
		throw rethrow(ex);
	}
}
/**
 * A missing or nil -configure throws instead of being skipped.
 */
public void configure(java.util.Map<String, ?> config, boolean isKey){
	if(configureVar.isBound()){
		Object p = configureVar.get();
		if(null != p)
			((clojure.lang.IFn)p).invoke(this, config, isKey ? Boolean.TRUE : Boolean.FALSE);
		else
			throw new UnsupportedOperationException ("configure (kafka-avro-confluent.v2.serializer/-configure not defined?)");
	}
	else
		throw new UnsupportedOperationException ("configure (kafka-avro-confluent.v2.serializer/-configure not defined?)");
}

/**
 * The result is cast to byte[]; a nil return passes through as null, any other non-array type
 * raises ClassCastException.
 */
public byte[] serialize(String topic, org.apache.kafka.common.header.Headers headers, Object data){
	Object p = null;
	if(serializeStringHeadersObjectVar.isBound())
		p = serializeStringHeadersObjectVar.get();
	// fall back to the generic -serialize fn when no arity-specific one is defined
	if(null == p) {
		if(serializeVar.isBound())
			p = serializeVar.get();
		if(null == p)
			throw new UnsupportedOperationException ("serialize (kafka-avro-confluent.v2.serializer/-serialize not defined?)");
	}
	return (byte[]) ((clojure.lang.IFn)p).invoke(this, topic, headers, data);
}

/**
 * Three-argument path with no headers; otherwise identical lookup and cast to the headers
 * overload.
 */
public byte[] serialize(String topic, Object data){
	Object p = null;
	if(serializeStringObjectVar.isBound())
		p = serializeStringObjectVar.get();
	if(null == p) {
		if(serializeVar.isBound())
			p = serializeVar.get();
		if(null == p)
			throw new UnsupportedOperationException ("serialize (kafka-avro-confluent.v2.serializer/-serialize not defined?)");
	}
	return (byte[]) ((clojure.lang.IFn)p).invoke(this, topic, data);
}

/**
 * Unlike toString or hashCode, close has no Object fallback and throws if -close is absent.
 */
public void close(){
	if(closeVar.isBound()){
		Object p = closeVar.get();
		if(null != p)
			((clojure.lang.IFn)p).invoke(this);
		else
			throw new UnsupportedOperationException ("close (kafka-avro-confluent.v2.serializer/-close not defined?)");
	}
	else
		throw new UnsupportedOperationException ("close (kafka-avro-confluent.v2.serializer/-close not defined?)");
}

  /**
   * Erasure makes the cast to T unchecked, so x, checked or not, is thrown unchanged; the return
   * type exists only so callers can write throw rethrow(ex).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable x)
                                                         throws T {
    throw (T) x;
  }
}
