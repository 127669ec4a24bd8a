(ns kafka-avro-confluent.v2.deserializer
  "The functions that melsarel.v2.AvroDeserializer hands its calls to."
  (:require [melsarel.v2.registry :as registry])
  (:import (java.nio ByteBuffer)
           (org.apache.avro.generic GenericDatumReader)
           (org.apache.avro.io DecoderFactory)
           (org.apache.kafka.common.errors SerializationException)))

(defn -init [] [[] (atom {})])

(defn -configure [this config _key?]
  (reset! (.state this) {:url (get config "schema.registry.url")}))

(defn -deserialize
  "Reads what the serializer wrote: magic byte 0, the schema's id, then the Avro binary; nil stays
  nil."
  ([this topic data] (-deserialize this topic nil data))
  ([this _topic _headers ^bytes data]
   (when (some? data)
     (let [buffer (ByteBuffer/wrap data)]
       (when-not (zero? (.get buffer))
         (throw (SerializationException. "Unknown magic byte")))
       (let [schema (registry/schema (:url @(.state this)) (.getInt buffer))]
         (.read (GenericDatumReader. schema) nil
                (.binaryDecoder (DecoderFactory/get) data (.position buffer) (.remaining buffer)
                                nil)))))))

(defn -close [_this])
