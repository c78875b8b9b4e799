/*
 * Supplies '_' as the symbol and fill character for BaseSymbol's width-one behaviour.
 */
package app.symbols;

public class UnderscoreSymbol extends BaseSymbol {

    public UnderscoreSymbol() {
        super('_');
    }

}
