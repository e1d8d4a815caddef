package RalriTia;

//
// Builds the JavaScript chart model: one object literal, opened by beginModel and closed by
// endModel; toString gives the text.
//
class JsModelBuilder
{
    private StringBuffer text = new StringBuffer();

    JsModelBuilder()
    {
    }

    /**
     * Each beginModel needs one matching endModel, or the text is unbalanced.
     */
    void beginModel()
    { text.append('{'); }

    void endModel()
    { text.append('}'); }

    public String toString()
    { return text.toString(); }
}
