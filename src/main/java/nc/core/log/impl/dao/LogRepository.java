/*
 * Spring Data repository for Log keyed by String, with the queries from LogRepositoryCustom mixed
 * in.
 */
package nc.core.log.impl.dao;

import nc.core.log.impl.entity.Log;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface LogRepository extends MongoRepository<Log, String>, LogRepositoryCustom {
}
