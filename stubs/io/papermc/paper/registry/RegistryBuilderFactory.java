// Stand-in for the Paper server API, which no reachable registry serves.
package io.papermc.paper.registry;

public final class RegistryBuilderFactory<T, B> {

    private final B builder;

    public RegistryBuilderFactory(B builder) {
        this.builder = builder;
    }

    public B empty() {
        return builder;
    }
}
