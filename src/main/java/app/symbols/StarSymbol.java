/*
 * Supplies '*' as the symbol and fill character for BaseSymbol's width-one behaviour.
 */
package app.symbols;

public class StarSymbol extends BaseSymbol {

    public StarSymbol() {
        super('*');
    }

}
