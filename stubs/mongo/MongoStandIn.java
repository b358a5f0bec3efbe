package mongo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A stand-in for a MongoDB server, for tests and local runs: mongo-java-server's in-memory backend,
 * with the inline mapReduce command it lacks, whose map and reduce functions run in Rhino.
 * Usage: MongoStandIn [port], 27017 by default; it listens on 127.0.0.1.
 */
public class MongoStandIn extends MemoryBackend {

    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MongoStandIn());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) {
        System.out.println("MongoDB stand-in listening on " + start(args.length > 0 ? Integer.parseInt(args[0]) : 27017).getLocalAddress());
    }

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        if (!command.equalsIgnoreCase("mapReduce")) {
            return super.handleCommand(channel, databaseName, command, query);
        }
        long start = System.currentTimeMillis();
        MongoCollection<?> collection = resolveDatabase(databaseName).resolveCollection((String) query.get(command), false);
        // Only query, map and reduce are read; MongoDB's out, sort, limit and finalize options are
        // ignored, so results always come back inline.
        Document filter = query.get("query") == null ? new Document() : (Document) query.get("query");
        Map<Object, List<Object>> emitted = new LinkedHashMap<>();
        int input = 0;
        int emits = 0;
        List<Document> results = new ArrayList<>();
        Context cx = Context.enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            scope.put("emit", scope, new LambdaFunction(scope, "emit", 2, (c, s, thisObj, args) -> {
                emitted.computeIfAbsent(Context.jsToJava(args[0], Object.class), key -> new ArrayList<>())
                        .add(Context.jsToJava(args[1], Object.class));
                return null;
            }));
            Function map = cx.compileFunction(scope, ((BsonJavaScript) query.get("map")).getCode(), "map", 1, null);
            Function reduce = cx.compileFunction(scope, ((BsonJavaScript) query.get("reduce")).getCode(), "reduce", 1, null);
            for (Document document : collection == null ? List.<Document>of() : collection.handleQuery(filter)) {
                Scriptable thisObj = cx.newObject(scope);
                document.forEach((key, value) -> ScriptableObject.putProperty(thisObj, key, Context.javaToJS(value, scope)));
                map.call(cx, scope, thisObj, new Object[0]);
                input++;
            }
            for (Map.Entry<Object, List<Object>> entry : emitted.entrySet()) {
                List<Object> values = entry.getValue();
                emits += values.size();
                Object value = values.size() == 1 ? values.get(0) : Context.jsToJava(reduce.call(cx, scope, scope,
                        new Object[]{entry.getKey(), cx.newArray(scope, values.toArray())}), Object.class);
                results.add(new Document("_id", entry.getKey()).append("value", value));
            }
        } finally {
            Context.exit();
        }
        return new Document("results", results)
                .append("timeMillis", System.currentTimeMillis() - start)
                .append("counts", new Document("input", input).append("emit", emits).append("output", results.size()))
                .append("ok", 1);
    }
}
