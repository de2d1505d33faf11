package com.jalrovik.peripheralagent.dto;

import java.io.Serializable;

/**
 * The workstation a client connects from. A workstation built with the no-argument constructor has
 * id 0, which stands for no workstation.
 */
public class WorkstationConfiguration implements Serializable {

    private long id;

    /**
     * Milliseconds between two batches of multi-read codes sent to the client.
     */
    private long tagValidationInterval;

    private long tagValidationMaxBatchSize;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTagValidationInterval() {
        return tagValidationInterval;
    }

    public void setTagValidationInterval(long tagValidationInterval) {
        this.tagValidationInterval = tagValidationInterval;
    }

    public long getTagValidationMaxBatchSize() {
        return tagValidationMaxBatchSize;
    }

    public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
        this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
    }
}
