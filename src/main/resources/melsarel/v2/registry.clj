(ns melsarel.v2.registry
  "The schema registry's HTTP calls that the serializer and the deserializer share."
  (:require [clojure.data.json :as json])
  (:import (java.net URI)
           (java.net.http HttpClient HttpRequest HttpRequest$BodyPublishers
                          HttpResponse$BodyHandlers)
           (org.apache.avro Schema$Parser)))

(def ^:private client (delay (HttpClient/newHttpClient)))

(defn- call
  "Sends the request and gives the JSON answer as a map; an answer other than 200 throws with the
  registry's message."
  [^HttpRequest request]
  (let [response (.send @client request (HttpResponse$BodyHandlers/ofString))
        body (json/read-str (.body response))]
    (if (= 200 (.statusCode response))
      body
      (throw (ex-info (str "Schema registry: " (get body "message")) body)))))

(def register
  "Registers the schema under the subject and gives its id. The registry gives a schema the same id
  each time, so the answer is kept and each record costs no request."
  (memoize
   (fn [url subject schema]
     (-> (HttpRequest/newBuilder (URI. (str url "/subjects/" subject "/versions")))
         (.header "Content-Type" "application/vnd.schemaregistry.v1+json")
         (.POST (HttpRequest$BodyPublishers/ofString (json/write-str {"schema" (str schema)})))
         .build call (get "id")))))

(def schema
  "Fetches the schema that has the id. An id never changes its schema, so the answer is kept."
  (memoize
   (fn [url id]
     (let [answer (call (.build (HttpRequest/newBuilder (URI. (str url "/schemas/ids/" id)))))]
       (.parse (Schema$Parser.) ^String (get answer "schema"))))))
