/*
 * Runs the hand-written Log queries against MongoDB through MongoOperations. list and count share
 * addListCriteria, so a page and its total apply the same criteria. deleteByFilter uses only the
 * filter's upper date. listLogFieldsKeys finds the keys present in the logs collection with a
 * map-reduce.
 */
package nc.core.log.impl.dao.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import nc.core.log.impl.dao.LogRepositoryCustom;
import nc.core.log.impl.entity.Log;
import nc.core.log.util.domain.log.LogFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class LogRepositoryImpl implements LogRepositoryCustom {

    @Autowired
    private MongoOperations mongoOperations;

    @Override
    public List<String> listLogFieldsKeys() {
        // The map emits every top-level key of each document and the reduce discards the values,
        // so each result's _id is one distinct key name, _id itself included.
        MapReduceResults<Map> results = mongoOperations.mapReduce("logs",
                "function() {for (var key in this) { emit(key, null); }}",
                "function(key, stuff) { return null; }",
                Map.class);
        // The set drops any repeated keys before the list is returned; the list has no defined
        // order.
        Set<String> setOfKeys = new HashSet<>();
        for (Map result : results) {
            setOfKeys.add((String) result.get("_id"));
        }
        return new ArrayList<>(setOfKeys);
    }

    @Override
    public List<Log> list(PageRequest pageRequest, LogFilter filter) {
        Query query = new Query();
        // Paging and any sort in the PageRequest apply only here; count leaves them out so it
        // returns the full number of matches.
        query.with(pageRequest);

        addListCriteria(filter, query);
        return mongoOperations.find(query, Log.class);
    }

    @Override
    public Long count(LogFilter filter) {
        Query query = new Query();
        addListCriteria(filter, query);

        return mongoOperations.count(query, Log.class);
    }

    @Override
    public void deleteByFilter(LogFilter filter) {
        Query query = new Query();
        // Removes every log strictly older than dateTo; dateFrom and the field filters are ignored
        // here.
        query.addCriteria(Criteria.where("time").lt(filter.getDateTo()));
        mongoOperations.findAllAndRemove(query, Log.class);
    }

    /**
     * Query accepts one criterion per key, so a key given an empty value in both fields and
     * fieldsIn adds exists twice and the query is rejected.
     */
    private void addListCriteria(LogFilter filter, Query query) {
        // time
        if (filter.getDateFrom() != null && filter.getDateTo() != null) {
            query.addCriteria(Criteria.where("time")
                    .gte(filter.getDateFrom()).
                            lte(filter.getDateTo()));
        }

        //fields
        if (filter.getFields() != null) {
            for (Map.Entry<String, String> pair : filter.getFields().entrySet()) {
                // Keys starting with $ are rejected before they reach the query, so a filter key
                // cannot act as an operator.
                checkFieldName(pair.getKey());
                // A null or empty value only requires that the field exists.
                if (pair.getValue() == null || pair.getValue().isEmpty()) {
                    query.addCriteria(Criteria.where(pair.getKey()).exists(true));
                } else {
                    if (filter.isNotUseRegex()) {
                        query.addCriteria(Criteria.where(pair.getKey()).is(pair.getValue()));
                    } else {
                        // Regex matching is case-insensitive and unanchored, e.g. the value err
                        // matches ERROR and Terror.
                        query.addCriteria(Criteria.where(pair.getKey()).regex(pair.getValue(), "i"));
                    }
                }
            }
        }

        //fieldsIn: each key narrows the result, its values being alternatives
        if (filter.getFieldsIn() != null) {
            List<Criteria> orCriterias = new ArrayList<>();
            for (Map.Entry<String, List<Object>> pair : filter.getFieldsIn().entrySet()) {
                checkFieldName(pair.getKey());
                if (pair.getValue() == null || pair.getValue().isEmpty()) {
                    query.addCriteria(Criteria.where(pair.getKey()).exists(true));
                } else {
                    if (filter.isNotUseRegex()) {
                        // Each value is compared in its string form, so a numeric 5 matches a
                        // stored string "5" but not a stored number.
                        Criteria[] criterias = pair.getValue().stream().map(object -> Criteria.where(pair.getKey()).is(object.toString())).toArray(Criteria[]::new);
                        Criteria orCriteria = new Criteria().orOperator(criterias);
                        orCriterias.add(orCriteria);
                    } else {
                        // Values become word-bounded, case-sensitive patterns: app1 matches "app1
                        // main" but not "app10".
                        Criteria[] criterias = pair.getValue().stream().map(object -> Criteria.where(pair.getKey()).regex(getRegex(object.toString()))).toArray(Criteria[]::new);
                        Criteria orCriteria = new Criteria().orOperator(criterias);
                        orCriterias.add(orCriteria);
                    }
                }
            }
            if (!orCriterias.isEmpty()) {
                // Wrapping the per-key OR groups in one AND puts them under a single $and key;
                // e.g. level in [WARN, ERROR] with app in [a] yields (level=WARN or level=ERROR)
                // and app=a.
                query.addCriteria(new Criteria().andOperator(orCriterias.toArray(new Criteria[0])));
            }
        }
    }
    private static void checkFieldName(String key) {
        if (key.startsWith("$")) {
            throw new IllegalArgumentException("Not a field name: " + key);
        }
    }

    /**
     * Builds the pattern used for fieldsIn regex matching, which requires the value to appear as a
     * whole word.
     */
    private static Pattern getRegex(String value) {
        String regex = "\\b" + value + "\\b";
        return Pattern.compile(regex);
    }
}
