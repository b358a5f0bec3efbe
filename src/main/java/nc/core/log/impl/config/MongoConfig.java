/*
 * Wires the MongoDB connection and mapping used to store and read Log entries. Connection settings
 * come from properties with defaults. mongoClient picks an authenticated or a plain connection.
 * mongoTemplate builds a template whose mapping converter gets the two read converters from
 * customConversions. Both converters turn a stored record into a Log by pulling out the known
 * fields one by one and removing each. Whatever keys remain are copied into the log's attribute
 * map as strings.
 */
package nc.core.log.impl.config;

import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nc.core.log.impl.entity.Log;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.mongodb.config.AbstractMongoConfiguration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@ComponentScan
@EnableMongoRepositories(basePackages = {"nc"})
public class MongoConfig extends AbstractMongoConfiguration {

    // Defaults apply when a property is unset: host mongodb, port 27017, database logs.
    @Value("${mongo.hostname:mongodb}")
    private String mongoHost;

    @Value("${mongo.port:27017}")
    private Integer mongoPort;

    @Value("${mongo.database.name:logs}")
    private String databaseName;

    // Username and password default to empty, which makes mongoClient connect without credentials.
    @Value("${mongo.username:}")
    private String userName;

    @Value("${mongo.password:}")
    private String password;

    @Override
    protected String getDatabaseName() {
        return databaseName;
    }

    @Override
    public MongoClient mongoClient() {
        // Credentials are used only when both username and password are non-empty, so a username
        // with an empty password still takes the unauthenticated branch.
        if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(password)) {
            ServerAddress serverAddress = new ServerAddress(mongoHost,
                    mongoPort);
            // The credential is created against the configured database, so the user must be
            // defined in that database for authentication to succeed.
            MongoCredential mongoCredential = MongoCredential.createCredential(userName,
                    databaseName,
                    password.toCharArray());
            return new MongoClient(serverAddress,
                    Arrays.asList(mongoCredential));
        } else {
            return new MongoClient(mongoHost,
                    mongoPort);
        }
    }

    @Override
    @Bean
    public MongoCustomConversions customConversions() {
        // Converters for both DBObject and Document sources are registered, so a Log can be built
        // from either representation through the same field extraction.
        List<Converter<?, ?>> converterList = new ArrayList<>();
        converterList.add(new LogReadConverter());
        converterList.add(new DocumentToLogConverter());
        return new MongoCustomConversions(converterList);
    }

    @Bean
    public MongoTemplate mongoTemplate() throws Exception {

        MongoTemplate mongoTemplate = new MongoTemplate(mongoClient(), getDatabaseName());
        // The cast assumes the template's default converter is a MappingMongoConverter.
        MappingMongoConverter mongoMapping = (MappingMongoConverter) mongoTemplate.getConverter();
        mongoMapping.setCustomConversions(customConversions());
        // afterPropertiesSet runs after the conversions are set so the converter's conversion
        // service picks them up; without it the custom converters would not be registered on this
        // instance.
        mongoMapping.afterPropertiesSet();

        // SAFE makes each write wait for acknowledgement from the server.
        mongoTemplate.setWriteConcern(WriteConcern.SAFE);
        return mongoTemplate;
    }

    // Builds a Log from a DBObject by mutating the input: each consumed key is removed, and that
    // removal is what keeps named fields out of the attribute loop at the end.
    private class LogReadConverter implements Converter<DBObject, Log> {
        public Log convert(DBObject dbObject) {
            ObjectId id = (ObjectId) dbObject.get("_id");
            dbObject.removeField("_id");
            String containerId = (String) dbObject.get("containerId");
            dbObject.removeField("containerId");
            String level = (String) dbObject.get("level");
            dbObject.removeField("level");
            String host = (String) dbObject.get("host");
            dbObject.removeField("host");
            String thread = (String) dbObject.get("thread");
            dbObject.removeField("thread");
            String app = (String) dbObject.get("app");
            dbObject.removeField("app");
            String shortMessage = (String) dbObject.get("shortMessage");
            dbObject.removeField("shortMessage");
            // time must hold a Date. It is converted to a LocalDateTime in the JVM default zone,
            // so the same stored instant reads differently on hosts with different zones.
            LocalDateTime time = LocalDateTime.ofInstant(((Date) dbObject.get("time")).toInstant(),
                    ZoneId.systemDefault());
            dbObject.removeField("time");
            // timestamp is discarded: it is neither mapped nor kept as an attribute.
            dbObject.removeField("timestamp");
            String fullMessage = (String) dbObject.get("fullMessage");
            dbObject.removeField("fullMessage");
            String auctionProductIds = (String) dbObject.get("auctionProductIds");
            dbObject.removeField("auctionProductIds");
            String uuid = (String) dbObject.get("uuid");
            dbObject.removeField("uuid");

            Log log = new Log(id,
                    containerId,
                    level,
                    host,
                    thread,
                    app,
                    shortMessage,
                    time,
                    fullMessage,
                    uuid,
                    auctionProductIds);
            // remaining fields become free-form attributes
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) dbObject.toMap()).entrySet()) {
                // Values go through Objects.toString, so nested documents become their string form
                // and null stays null; e.g. a leftover field retries=3 becomes attribute "retries"
                // -> "3".
                log.getAttributes().put(entry.getKey().toString(),
                        Objects.toString(entry.getValue(), null));
            }
            return log;
        }
    }

    // Applies the same mapping as LogReadConverter to the Document type; typed getters such as
    // getString throw ClassCastException when a field holds a different type.
    private class DocumentToLogConverter implements Converter<Document, Log> {
        public Log convert(Document source) {
            ObjectId id = source.getObjectId("_id");
            source.remove("_id");
            String containerId = source.getString("containerId");
            source.remove("containerId");
            String level = source.getString("level");
            source.remove("level");
            String host = source.getString("host");
            source.remove("host");
            String thread = source.getString("thread");
            source.remove("thread");
            String app = source.getString("app");
            source.remove("app");
            String shortMessage = source.getString("shortMessage");
            source.remove("shortMessage");
            LocalDateTime time = LocalDateTime.ofInstant(source.getDate("time").toInstant(),
                    ZoneId.systemDefault());
            source.remove("time");
            source.remove("timestamp");
            String fullMessage = source.getString("fullMessage");
            source.remove("fullMessage");
            String auctionProductIds = source.getString("auctionProductIds");
            source.remove("auctionProductIds");
            String uuid = source.getString("uuid");
            source.remove("uuid");

            Log log = new Log(id,
                    containerId,
                    level,
                    host,
                    thread,
                    app,
                    shortMessage,
                    time,
                    fullMessage,
                    uuid,
                    auctionProductIds);
            // Only keys not removed above are left, so attributes hold just the extra fields.
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                log.getAttributes().put(entry.getKey(),
                        Objects.toString(entry.getValue(), null));
            }
            return log;
        }
    }
}
