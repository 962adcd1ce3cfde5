/*
 * Supplies TokenConnectionParams for a card service, given existing parameters.
 */
package uz.yt.token.params;

import net.sf.scuba.smartcards.CardService;

import uz.yt.token.dto.TokenConnectionParams;

public interface ParametersProvider {

	TokenConnectionParams provide(CardService cs, TokenConnectionParams params);

}
