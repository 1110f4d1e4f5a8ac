/*
 * Runs at compile time over classes annotated with BindCapability, BindXAttribute or their
 * container forms. For each annotation it writes a layer entry under Services/BindFieldsSupport
 * whose instance is built by a BindFieldsSupport factory method from the entry's attributes. Each
 * annotated class is checked to be a subtype of IJCWidgetFactory, and each registration key is
 * checked to have one class per suitability. Both checks report compiler errors rather than stop
 * processing, and the duplicate map lives for one handleProcess call only.
 */
package com.im.ijc.core.views;

import com.im.ijc.core.api.views.BindCapabilities;
import com.im.ijc.core.api.views.BindCapability;
import com.im.ijc.core.api.views.BindFieldsSupport;
import com.im.ijc.core.api.views.BindXAttribute;
import com.im.ijc.core.api.views.BindXAttributes;

import java.lang.annotation.AnnotationTypeMismatchException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleTypeVisitor6;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import org.openide.filesystems.annotations.LayerBuilder;
import org.openide.filesystems.annotations.LayerGeneratingProcessor;
import org.openide.filesystems.annotations.LayerGenerationException;

@SupportedAnnotationTypes(value = {"com.im.ijc.core.api.views.BindCapabilities",
  "com.im.ijc.core.api.views.BindCapability", "com.im.ijc.core.api.views.BindXAttributes",
  "com.im.ijc.core.api.views.BindXAttribute"})
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public class BindFieldsAnnotationProcessor extends LayerGeneratingProcessor {

  private static final String IJC_WIDGET_FACTORY = "com.im.ijc.core.api.views.IJCWidgetFactory";
  private static int COUNT = 0;

  @Override
  protected boolean handleProcess(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
          throws LayerGenerationException {
    //key is the capability, value is a map with (suitability,factoryClass) pairs
    Map<String, Map<Integer, String>> foundRegs = new HashMap<String, Map<Integer, String>>();

    // Single annotations and the container annotations holding several of them are looked up
    // separately, so a class can use either form; a null annotation on a returned element is
    // skipped.
    for (Element e : roundEnv.getElementsAnnotatedWith(BindCapability.class)) {
      BindCapability b = e.getAnnotation(BindCapability.class);
      if (b == null) {
        continue;
      }
      handleBindCapability(foundRegs, e, b);
    }
    for (Element e : roundEnv.getElementsAnnotatedWith(BindCapabilities.class)) {
      BindCapabilities bb = e.getAnnotation(BindCapabilities.class);
      if (bb == null) {
        continue;
      }
      for (BindCapability b : bb.value()) {
        handleBindCapability(foundRegs, e, b);
      }
    }
    for (Element e : roundEnv.getElementsAnnotatedWith(BindXAttribute.class)) {
      BindXAttribute b = e.getAnnotation(BindXAttribute.class);
      if (b == null) {
        continue;
      }
      handleBindXAttribute(foundRegs, e, b);
    }
    for (Element e : roundEnv.getElementsAnnotatedWith(BindXAttributes.class)) {
      BindXAttributes bb = e.getAnnotation(BindXAttributes.class);
      if (bb == null) {
        continue;
      }
      for (BindXAttribute b : bb.value()) {
        handleBindXAttribute(foundRegs, e, b);
      }
    }
    // Returning true claims the four annotation types, so other processors are not asked to handle
    // them.
    return true;
  }

  private void handleBindCapability(Map<String, Map<Integer, String>> data, Element e, BindCapability bc) {
    final Messager messager = processingEnv.getMessager();
    // The layer builder is tied to the annotated element, so the generated entry is traced back to
    // that source class.
    final LayerBuilder builder = layer(e);
    // The cast assumes the annotation sits on a type; its qualified name becomes the widgetFactory
    // attribute and part of the entry name.
    final String factoryClass = ((TypeElement) e).getQualifiedName().toString();
    checkImplementsInterface(e);

    String capability;
    TypeMirror tm;
    // During annotation processing, reading a Class-valued member usually throws
    // MirroredTypeException because the class is not loaded. The capability name is then taken
    // from the mirrored type: the visitor returns the qualified name for declared types and null
    // for any other kind.
    try {
      capability = bc.capability().getName();
    } catch (MirroredTypeException mte) {
      tm = mte.getTypeMirror();
      capability = tm.accept(new SimpleTypeVisitor6<String, Object>() {
        @Override
        public String visitDeclared(DeclaredType t, Object p) {
          return ((TypeElement) t.asElement()).getQualifiedName().toString();
        }
      }, null);
    } catch (AnnotationTypeMismatchException atme) {
      messager.printMessage(Diagnostic.Kind.ERROR, factoryClass + ": " + atme.getLocalizedMessage());
      return;
    }
    Integer suitability = bc.suitability();
    // For example, factory a.F with capability b.Cap gives
    // Services/BindFieldsSupport/Registration-a.F-b.Cap.instance.
    LayerBuilder.File file = builder.file(
            "Services/BindFieldsSupport/"
            + "Registration-" + factoryClass + "-" + capability + ".instance");
    // At runtime the entry's instance comes from
    // BindFieldsSupport.createBindCapabilityRegistration, which reads the attributes set below.
    file.methodvalue("instanceCreate", BindFieldsSupport.class.getName(),
            "createBindCapabilityRegistration");
    file.stringvalue("widgetFactory", factoryClass);
    file.stringvalue("capability", capability);
    file.intvalue("suitability", suitability);
    file.stringvalue("instanceOf", BindFieldsSupport.BindCapabilityRegistration.class.getName());
    // The entry is written before the duplicate check, so a clashing registration is still
    // generated and only the compiler error marks it.
    file.write();

    Map<Integer, String> m = data.get(capability);
    if (m == null) {
      m = new HashMap<Integer, String>();
      data.put(capability, m);
    }
    // The first class seen for a suitability keeps the slot; later ones only produce an error
    // naming it.
    if (m.containsKey(suitability)) {
      messager.printMessage(Diagnostic.Kind.ERROR, factoryClass + ": (capability = " + capability
              + ", suitability = " + suitability + ") is already used in  " + m.get(suitability));
    }
    else {
      m.put(suitability, factoryClass);
    }
  }

  private void handleBindXAttribute(Map<String, Map<Integer, String>> data, Element e, BindXAttribute bxa) {
    final Messager messager = processingEnv.getMessager();
    final LayerBuilder builder = layer(e);
    final String factoryClass = ((TypeElement) e).getQualifiedName().toString();
    checkImplementsInterface(e);

    String key = bxa.key();
    String value = bxa.value();
    Integer suitability = bxa.suitability();
    LayerBuilder.File file = builder.file(
            "Services/BindFieldsSupport/"
            + "Registration-" + factoryClass + "-" + key + "-" + value + ".instance");
    file.methodvalue("instanceCreate", BindFieldsSupport.class.getName(),
            "createBindXAttributeRegistration");
    file.stringvalue("widgetFactory", factoryClass);
    file.stringvalue("key", key);
    file.stringvalue("value", value);
    file.intvalue("suitability", suitability);
    file.stringvalue("instanceOf", BindFieldsSupport.BindXAttributeRegistration.class.getName());
    file.write();

    // XAttribute registrations are keyed by key and value joined with a dash, so key type and
    // value text give type-text; they share the map with capability names.
    Map<Integer, String> m = data.get(key + "-" + value);
    if (m == null) {
      m = new HashMap<Integer, String>();
      data.put(key + "-" + value, m);
    }
    if (m.containsKey(suitability)) {
      messager.printMessage(Diagnostic.Kind.ERROR, factoryClass + ": XAttribute(key = " + key + " value = "
              + value + "suitability = " + suitability + ") is already used in  "
              + m.get(suitability));
    }
    else {
      m.put(suitability, factoryClass);
    }
  }

  // Looks the interface up by its qualified name and tests the annotated type against it. A
  // failing class only gets an error message, and the caller still writes its registration.
  private void checkImplementsInterface(Element e) {
    final Types types = processingEnv.getTypeUtils();
    final TypeElement iwfType = processingEnv.getElementUtils()
            .getTypeElement(IJC_WIDGET_FACTORY);

    final Messager messager = processingEnv.getMessager();
    TypeElement te = (TypeElement) e;
    if (!types.isSubtype(e.asType(), iwfType.asType())) {
      messager.printMessage(Diagnostic.Kind.ERROR, te.getQualifiedName()
              + " doesn't implement IJCWidgetFactory interface");
    }
  }

}
