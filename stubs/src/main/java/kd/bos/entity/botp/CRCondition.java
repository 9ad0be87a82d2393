// Host platform stand-in: a condition of a convert rule, as a JSON bean; only the description of the expression is read.
package kd.bos.entity.botp;

public class CRCondition {
    private String exprDesc;

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
