// Stand-in for the GrowthPush SDK (no registry serves it): the push environments.
package com.growthpush.model;

public enum Environment {
    development, production
}
