/*
 * Implements every JsonPatchProcessor operation as an empty method, so a patch run through it
 * changes nothing and applies no test checks.
 */
package com.flipkart.zjsonpatch;

import com.fasterxml.jackson.databind.JsonNode;

public class NoopProcessor implements JsonPatchProcessor {
    /**
     * One shared instance is enough, since the class holds no state.
     */
    static final NoopProcessor INSTANCE = new NoopProcessor();

    @Override
    public void remove(JsonPointer path) {
    }

    @Override
    public void replace(JsonPointer path, JsonNode value) {
    }

    @Override
    public void add(JsonPointer path, JsonNode value) {
    }

    @Override
    public void move(JsonPointer fromPath, JsonPointer toPath) {
    }

    @Override
    public void copy(JsonPointer fromPath, JsonPointer toPath) {
    }

    @Override
    public void test(JsonPointer path, JsonNode value) {
    }
}
