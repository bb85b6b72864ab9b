/*
 * A stand-in for a MongoDB server: the in-memory mongo-java-server on 127.0.0.1, port 27017 unless
 * another is given as the first argument. It holds its data until it stops.
 */
import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

int port = args ? args[0] as int : 27017
MongoServer server = new MongoServer(new MemoryBackend())
server.bind('127.0.0.1', port)
println "MongoDB stand-in listening on 127.0.0.1:${port}"
Thread.currentThread().join()
