(ns kafka-avro-confluent.v2.serializer
  "The functions that melsarel.v2.AvroSerializer hands its calls to."
  (:require [melsarel.v2.registry :as registry])
  (:import (java.io ByteArrayOutputStream DataOutputStream)
           (org.apache.avro.generic GenericData GenericDatumWriter)
           (org.apache.avro.io EncoderFactory)))

(defn -init [] [[] (atom {})])

(defn -configure [this config key?]
  (reset! (.state this) {:url (get config "schema.registry.url") :key? key?}))

(defn -serialize
  "Magic byte 0, the writer schema's id as 4 bytes big-endian, then the value in Avro's binary
  encoding; nil stays nil."
  ([this topic data] (-serialize this topic nil data))
  ([this topic _headers data]
   (when (some? data)
     (let [{:keys [url key?]} @(.state this)
           schema (.induce (GenericData/get) data)
           id (registry/register url (str topic (if key? "-key" "-value")) schema)
           out (ByteArrayOutputStream.)
           encoder (.binaryEncoder (EncoderFactory/get) out nil)]
       (doto (DataOutputStream. out) (.writeByte 0) (.writeInt id))
       (.write (GenericDatumWriter. schema) data encoder)
       (.flush encoder)
       (.toByteArray out)))))

(defn -close [_this])
