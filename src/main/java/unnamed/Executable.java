package unnamed;

public interface Executable {
   Object execute(Continuation continuation);

   Object getResult();
}
