/*
 * Builds a Typeface from one font family object by reflectively calling Typeface's
 * createFromFamiliesWithDefault. findCreateMethod resolves that method, and createTypeface invokes
 * it through the inherited createFromFamiliesMethod and fontFamilyClass fields.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FamilyTypefaceLoader extends FamilyTypefaceLoaderBase {

    @Override
    protected Typeface createTypeface(Object familyFontInstance) {
        try {
            // The factory method takes an array of families, so wrap the single family
            Object array = Array.newInstance(fontFamilyClass, 1);
            Array.set(array, 0, familyFontInstance);
            return (Typeface) createFromFamiliesMethod.invoke(null, array, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are rethrown unchecked, wrapping the original exception.
            throw new RuntimeException(e);
        }
    }


    @Override
    protected Method findCreateMethod(Class fontClass) throws NoSuchMethodException {
        Class typefaceClass = Typeface.class;
        String createMethodName = "createFromFamiliesWithDefault";
        // A throwaway one-element array yields the array class, because getDeclaredMethod needs
        // the exact parameter types.
        Class fontArrayClass = Array.newInstance(fontClass, 1).getClass();

        Method method = typefaceClass.getDeclaredMethod(createMethodName, fontArrayClass, String.class, int.class, int.class);
        // Lets the later invoke succeed whatever the method's declared visibility.
        method.setAccessible(true);
        return method;
    }
}
