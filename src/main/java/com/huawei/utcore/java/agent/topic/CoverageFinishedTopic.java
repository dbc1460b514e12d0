package com.huawei.utcore.java.agent.topic;

import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.util.messages.Topic;

/**
 * Application message-bus topic: a coverage run of the workflow's test has ended and its coverage is
 * stored in the context.
 */
public interface CoverageFinishedTopic {
    Topic<CoverageFinishedTopic> TOPIC = Topic.create("DT-Agent coverage finished", CoverageFinishedTopic.class);

    /**
     * Called once the coverage of the run is stored in the context.
     *
     * @param workFlowContext the workflow context of the project the run was for
     */
    void onCoverageFinished(WorkFlowContext workFlowContext);
}
