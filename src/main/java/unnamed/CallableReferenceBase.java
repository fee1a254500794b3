/*
 * Holds a callable reference's receiver, owner class, name and signature for serialization; the
 * cached reflected form is excluded. computeReflected returns the object itself, and getOwner
 * wraps the owner class in a key object whose kind depends on topLevel.
 */
package unnamed;

import java.io.Serializable;
import java.lang.invoke.VarHandle;

public abstract class CallableReferenceBase implements ReflectiveCallable, Serializable {
   /**
    * Transient, so it is not serialized and is null after deserialization.
    */
   public transient ReflectiveCallable cachedReflected;
   public final Object receiver;
   public final Class owner;
   public final String name;
   public final String signature;
   public final boolean topLevel;

   public CallableReferenceBase(Object receiver, Class owner, String name, String signature, boolean topLevel) {
      this.receiver = receiver;
      this.owner = owner;
      this.name = name;
      this.signature = signature;
      this.topLevel = topLevel;
   }

   public ReflectiveCallable computeReflected() {
      ReflectionFactory.INSTANCE.getClass();
      return this;
   }

   /**
    * topLevel selects a ClassKey; otherwise a ClassReference is made.
    */
   public final ClassKeyProvider getOwner() {
      boolean topLevel = this.topLevel;
      Class owner = this.owner;
      if (topLevel) {
         ReflectionFactory.INSTANCE.getClass();
         ClassKey key = new ClassKey();
         key.jclass = owner;
         // Orders the jclass store before the key is returned and can reach another thread.
         VarHandle.storeStoreFence();
         return key;
      }

      ReflectionFactory.INSTANCE.getClass();
      ClassReference reference = new ClassReference();
      reference.jclass = owner;
      VarHandle.storeStoreFence();
      return reference;
   }
}
