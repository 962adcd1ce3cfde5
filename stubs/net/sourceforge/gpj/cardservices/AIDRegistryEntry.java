/*
 * Stand-in for GPJ (net.sourceforge.gpj.cardservices, on no registry): one entry of GET STATUS.
 */
package net.sourceforge.gpj.cardservices;

import java.util.List;

public class AIDRegistryEntry {

    private final AID aid;
    private final List<AID> executableAIDs;

    public AIDRegistryEntry(AID aid, List<AID> executableAIDs) {
        this.aid = aid;
        this.executableAIDs = executableAIDs;
    }

    public AID getAID() {
        return aid;
    }

    public List<AID> getExecutableAIDs() {
        return executableAIDs;
    }
}
