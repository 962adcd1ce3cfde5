/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): the card content that GET STATUS lists.
 */
package net.sourceforge.gpj.cardservices;

import java.util.ArrayList;
import java.util.List;

public class AIDRegistry {

    final List<AIDRegistryEntry> packages = new ArrayList<>();
    final List<AIDRegistryEntry> applets = new ArrayList<>();

    public List<AIDRegistryEntry> allPackages() {
        return packages;
    }

    public List<AIDRegistryEntry> allApplets() {
        return applets;
    }
}
