package com.evvera.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventEmitterTest {

    @Test
    void onceRunsOnceAndListenersMayRemoveThemselvesWhileEmitting() {
        EventEmitter emitter = new EventEmitter();
        List<String> calls = new ArrayList<>();
        EventListener<String> self = new EventListener<String>() {
            @Override
            public void handleEvent(String sender, Object... args) {
                calls.add("self " + sender + Arrays.toString(args));
                emitter.removeListener("e", this);
            }
        };
        EventListener<String> once = (sender, args) -> calls.add("once " + sender);
        EventListener<String> other = (sender, args) -> calls.add("other " + sender);
        emitter.on("e", self);
        emitter.once("e", once);
        emitter.on("e", other);

        emitter.emit("e", "a", 1, 2);
        emitter.emit("e", "b");
        assertEquals(List.of("self a[1, 2]", "once a", "other a", "other b"), calls);

        // a listener added with once is removed by its own reference before it ever runs
        calls.clear();
        emitter.once("f", once);
        emitter.removeListener("f", once);
        emitter.emit("f", (Object) null);
        assertEquals(List.of(), calls);
    }
}
