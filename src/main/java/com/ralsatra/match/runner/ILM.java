/*
 * Runs once after the Spring context starts and registers an Elasticsearch index lifecycle policy
 * named by LIFECYCLE_NAME. The policy has two phases. A hot phase raises index priority at once,
 * and a delete phase removes an index after a configurable number of days. Registering under an
 * existing name replaces the stored policy, so each start re-applies the current setting. Any
 * failure is logged and swallowed, so startup is not aborted.
 */
package com.ralsatra.match.runner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.AcknowledgedResponse;
import org.elasticsearch.client.indexlifecycle.DeleteAction;
import org.elasticsearch.client.indexlifecycle.LifecycleAction;
import org.elasticsearch.client.indexlifecycle.LifecyclePolicy;
import org.elasticsearch.client.indexlifecycle.Phase;
import org.elasticsearch.client.indexlifecycle.PutLifecyclePolicyRequest;
import org.elasticsearch.client.indexlifecycle.SetPriorityAction;
import org.elasticsearch.common.unit.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class ILM implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ILM.class);
    /**
     * Indices are only governed by this policy if their settings reference this exact name.
     */
    public static final String LIFECYCLE_NAME = "delete-pool-after-days";

    /**
     * Read from property delete.after.days in days, defaulting to 5 when the property is absent.
     */
    @Value("${delete.after.days:5}")
    private Integer deleteAfterDays;

    @Autowired
    private RestHighLevelClient restHighLevelClient;

    @Override
    public void run(String... args) throws Exception {
        try {
            Map<String, Phase> phases = new HashMap<>();

            Map<String, LifecycleAction> setPriorityAction = new HashMap<>();
            // Priority 100 makes these indices recover before lower-priority ones after a node
            // restart.
            setPriorityAction.put("set_priority", new SetPriorityAction(100));
            // A zero minimum age puts a new index into the hot phase immediately.
            phases.put("hot", new Phase("hot", TimeValue.ZERO, setPriorityAction));

            Map<String, LifecycleAction> deleteActions =
                    Collections.singletonMap("delete", new DeleteAction());
            // The delete phase's minimum age counts from index creation, so with the default of 5
            // an index is deleted about five days after it was created.
            phases.put("delete", new Phase("delete", new TimeValue(deleteAfterDays, TimeUnit.DAYS), deleteActions));
            LifecyclePolicy policy = new LifecyclePolicy(LIFECYCLE_NAME, phases);

            PutLifecyclePolicyRequest lifecyclePolicyRequest = new PutLifecyclePolicyRequest(policy);
            AcknowledgedResponse acknowledgedResponse = restHighLevelClient.indexLifecycle()
                    .putLifecyclePolicy(lifecyclePolicyRequest, RequestOptions.DEFAULT);
            // An unacknowledged response produces no log line and no error.
            if (acknowledgedResponse.isAcknowledged()) {
                log.info("delete-pool-after-days生命周期创建完成");
            }
        } catch (Exception e) {
            // Swallowing the exception keeps an unreachable cluster from failing application
            // startup.
            log.error("生命周期创建异常", e);
        }
    }
}
