/*
 * Gives function and constructor references value semantics: equality compares name, signature,
 * receiver and owner, while the hash mixes only owner, name and signature. Comparing with other
 * reflective callables, and building the text form, first run computeReflected and store this
 * object in cachedReflected before using it.
 */
package unnamed;

public abstract class AbstractFunctionReference extends CallableReferenceBase implements ReflectiveCallable {

	public AbstractFunctionReference(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        super(receiver, owner, name, signature, topLevel);
    }

    @Override
	public final boolean equals(Object obj) {
        ReflectiveCallable reflected = this;
        if (obj != this) {
            if (obj instanceof AbstractFunctionReference) {
                AbstractFunctionReference other = (AbstractFunctionReference) obj;
                if (name.equals(other.name)
                        && signature.equals(other.signature)
                        && SshConfigUtils.equalsNullable(receiver, other.receiver)
                        && getOwner().equals(other.getOwner())) {
                    return true;
                }
            } else if (obj instanceof ReflectiveCallable) {
                ReflectiveCallable cached = this.cachedReflected;
                if (cached == null) {
                    computeReflected();
                    this.cachedReflected = this;
                } else {
                    reflected = cached;
                }
                return obj.equals(reflected);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        getOwner();
        // Receiver is left out, so references equal under equals still share a hash. Example:
        // owner hash 1, name hash 2 and signature hash 3 give (1*31+2)*31+3 = 1026.
        int ownerHash = getOwner().hashCode();
        return ((((ownerHash * 31)
                + name.hashCode()) * 31)
                + signature.hashCode());
    }

    @Override
    public final String toString() {
        ReflectiveCallable reflected = this.cachedReflected;
        if (reflected == null) {
            computeReflected();
            this.cachedReflected = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        String name = this.name;
        if ("<init>".equals(name)) {
            return "constructor (Kotlin reflection is not available)";
        }
        return "function " + name + " (Kotlin reflection is not available)";
    }
}
