/*
 * Runs the service on a random port against an in-process MongoDB server and checks it over HTTP.
 * The port reaches Spring through dynamic properties, and the same four records are seeded before
 * startup and before every test. Tests cover sorted paging, time and field filters, the cached
 * field list and deletion by the LOG_STORE_DURATION_IN_DAYS system property, which is cleared
 * after each test.
 */
package nc;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.bwaldvogel.mongo.MongoServer;
import mongo.MongoStandIn;
import nc.core.log.impl.services.impl.LogServiceImpl;
import nc.core.log.util.domain.log.LogFilter;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class LogServiceApplicationTest {

    /**
     * Port 0 lets the system choose a free port.
     */
    private static final MongoServer MONGO = MongoStandIn.start(0);
    private static final String DAYS = "LOG_STORE_DURATION_IN_DAYS";

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private LogServiceImpl logService;

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        int port = MONGO.getLocalAddress().getPort();
        try (MongoClient client = new MongoClient("localhost", port)) {
            seed(client.getDatabase("logs").getCollection("logs"));
        }
        registry.add("mongo.hostname", () -> "localhost");
        registry.add("mongo.port", () -> port);
    }

    private static void seed(MongoCollection<Document> logs) {
        // Four records: Paid 241 hours ago, Boom 49, Timeout 121 and boom again 1; Boom alone has
        // orderId and boom again a null note.
        logs.insertMany(List.of(record("INFO", "shop", 10, "Paid"),
                record("ERROR", "auction", 2, "Boom").append("orderId", "o-17"),
                record("ERROR", "shop", 5, "Timeout"),
                record("WARN", "shop", 0, "boom again").append("note", null)));
    }

    /**
     * Time is daysAgo days plus one hour back, so no record sits on a whole-day cutoff: daysAgo 2
     * gives 49 hours.
     */
    private static Document record(String level, String app, int daysAgo, String shortMessage) {
        return new Document("level", level).append("app", app).append("shortMessage", shortMessage)
                .append("time", ago(daysAgo * 24 + 1));
    }

    private static Date ago(int hours) {
        return Date.from(Instant.now().minus(Duration.ofHours(hours)));
    }

    @BeforeEach
    void reset() {
        // Drop and reseed so each test sees the same four records whatever an earlier test
        // inserted or deleted.
        mongoTemplate.dropCollection("logs");
        seed(mongoTemplate.getCollection("logs"));
    }

    @AfterEach
    void clearSetting() {
        // The setting is read from system properties; a value left behind would delete records in
        // later tests.
        System.clearProperty(DAYS);
    }

    private Set<String> messages(LogFilter filter) {
        Set<String> messages = new HashSet<>();
        rest.postForObject("/log/list", filter, JsonNode.class).get("logs")
                .forEach(log -> messages.add(log.get("shortMessage").asText()));
        return messages;
    }

    private Set<String> messages(Map<String, String> fields, Map<String, List<Object>> fieldsIn, boolean notUseRegex) {
        return messages(new LogFilter(1, 10, null, null, null, null, fields, fieldsIn, notUseRegex));
    }

    @Test
    void listsPageSortedWithTotalAndAttributes() {
        // Newest first, two per page: boom again at 1 hour, then Boom at 49; total still counts
        // all four.
        JsonNode list = rest.postForObject("/log/list",
                new LogFilter(1, 2, "time", Sort.Direction.DESC, null, null, null, null, false), JsonNode.class);

        assertThat(list.get("pageSize").asInt()).isEqualTo(2);
        assertThat(list.get("total").asLong()).isEqualTo(4);
        assertThat(list.get("logs")).hasSize(2);
        assertThat(list.get("logs").get(0).get("shortMessage").asText()).isEqualTo("boom again");
        // Fields beyond the entity's own end up in attributes, a null value included.
        assertThat(list.get("logs").get(0).get("attributes").get("note").isNull()).isTrue();
        assertThat(list.get("logs").get(1).get("shortMessage").asText()).isEqualTo("Boom");
        assertThat(list.get("logs").get(1).get("attributes").get("orderId").asText()).isEqualTo("o-17");
    }

    @Test
    void filtersByTimeFieldsAndFieldsIn() {
        // From 144 hours ago to now: Paid at 241 hours is outside, the other three inside.
        assertThat(messages(new LogFilter(1, 10, null, null, ago(6 * 24), ago(0), null, null, false)))
                .containsOnly("Boom", "Timeout", "boom again");
        // With no dateTo the test expects all four, Paid included.
        assertThat(messages(new LogFilter(1, 10, null, null, ago(6 * 24), null, null, null, false))).hasSize(4);

        // Regex matching ignores case and matches part of the value.
        assertThat(messages(Map.of("shortMessage", "boom"), null, false)).containsOnly("Boom", "boom again");
        // notUseRegex needs the exact value, case included.
        assertThat(messages(Map.of("shortMessage", "boom"), null, true)).isEmpty();
        assertThat(messages(Map.of("shortMessage", "Boom"), null, true)).containsOnly("Boom");
        // An empty pattern matches any record that has the field; only Boom has orderId.
        assertThat(messages(Map.of("orderId", ""), null, false)).containsOnly("Boom");

        // An empty list likewise selects records having the field.
        assertThat(messages(null, Map.of("orderId", List.of()), false)).containsOnly("Boom");
        assertThat(messages(null, Map.of("level", List.of("ERROR")), false)).containsOnly("Boom", "Timeout");
        // fieldsIn compares whole values, so a prefix finds nothing.
        assertThat(messages(null, Map.of("shortMessage", List.of("boo")), false)).isEmpty();
        // Keys combine with AND and a key's values with OR: ERROR or WARN, from shop.
        assertThat(messages(null, Map.of("level", List.of("ERROR", "WARN"), "app", List.of("shop")), true))
                .containsOnly("Timeout", "boom again");

        // A field name starting with $ must give an error status, in fields and in fieldsIn.
        assertThat(rest.postForEntity("/log/list", new LogFilter(1, 10, null, null, null, null,
                Map.of("$comment", "x"), null, false), JsonNode.class).getStatusCode().isError()).isTrue();
        assertThat(rest.postForEntity("/log/list", new LogFilter(1, 10, null, null, null, null,
                null, Map.of("$comment", List.of("x")), false), JsonNode.class).getStatusCode().isError()).isTrue();
    }

    @Test
    void listsFieldNamesRefreshedByCachePut() {
        assertThat(rest.getForObject("/log/fields", String[].class))
                .contains("_id", "level", "app", "time", "orderId").doesNotContain("requestId");

        // Inserted directly, so the cached list still lacks requestId.
        mongoTemplate.getCollection("logs").insertOne(record("INFO", "shop", 0, "New").append("requestId", "r-1"));
        assertThat(rest.getForObject("/log/fields", String[].class)).doesNotContain("requestId");

        // listLogFieldsCachePut recomputes and replaces the cached list for the next request.
        logService.listLogFieldsCachePut();
        assertThat(rest.getForObject("/log/fields", String[].class)).contains("requestId", "orderId");
    }

    @Test
    void deletesRecordsOlderThanTheSetting() {
        // With 3 days, Paid at 241 hours and Timeout at 121 go; Boom at 49 and boom again at 1
        // stay.
        System.setProperty(DAYS, "3");
        logService.deleteOldRecords();

        assertThat(messages(null, null, false)).containsOnly("Boom", "boom again");
    }

    @Test
    void deletesNothingWithoutAPositiveSetting(CapturedOutput output) {
        // null skips setProperty, so the first pass runs with the property unset.
        for (String days : new String[]{null, "0", "-1", "three"}) {
            if (days != null) {
                System.setProperty(DAYS, days);
            }
            logService.deleteOldRecords();
            assertThat(mongoTemplate.getCollection("logs").countDocuments()).isEqualTo(4);
        }
        assertThat(output).contains("Failed to get LOG_STORE_DURATION_IN_DAYS setting");
    }
}
