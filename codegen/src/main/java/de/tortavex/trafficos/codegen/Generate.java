/*
 * Generates EMF model code from .ecore files into a fresh output folder, as a standalone program.
 * The arguments are the output folder and then groups of three: an .ecore path, a base package and
 * a prefix. Platform resource paths of the project are mapped onto local folders before anything
 * is written. The models are loaded into one resource set and wrapped in an in-memory GenModel,
 * and the generator then runs for the model project only. An error diagnostic becomes an
 * exception.
 */
package de.tortavex.trafficos.codegen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.codegen.ecore.genmodel.GenJDKLevel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelFactory;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.GenPackage;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenBaseGeneratorAdapter;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenModelGeneratorAdapterFactory;
import org.eclipse.emf.codegen.merge.java.facade.FacadeHelper;
import org.eclipse.emf.codegen.merge.java.facade.JCompilationUnit;
import org.eclipse.emf.codegen.merge.java.facade.JNode;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;

/**
 * Build-time EMF generator: writes the model code (interfaces, impl, util) of .ecore files, without Eclipse.
 * Arguments: outputDir (file.ecore basePackage prefix)...
 */
public class Generate {

	/** Merging and formatting need JDT; the output folder is generated fresh, so nothing is merged. */
	public static class NoMergeFacadeHelper extends FacadeHelper {
		@Override
		public boolean canMerge() {
			// Because this returns false, generated content is written as it is, without merging
			// into existing files.
			return false;
		}

		@Override
		public JNode cloneNode(Object context, JNode node) {
			return null;
		}

		@Override
		public Object getContext(JNode node) {
			return null;
		}

		@Override
		public JCompilationUnit createCompilationUnit(String name, String contents) {
			return null;
		}

		@Override
		protected JNode doConvertToNode(Object object) {
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		// This name is both the plug-in ID and the root of every platform URI below, so it must
		// match the model directory set later.
		String project = "trafficos-model";
		File out = new File(args[0]).getAbsoluteFile();
		// the Java sources go to out, the plug-in files (MANIFEST.MF, plugin.xml, ...) to a folder beside it
		File projectFiles = new File(out.getPath() + "-project");
		delete(out);
		delete(projectFiles);
		// Two mappings send the project to two folders: a path such as
		// trafficos-model/src/de/X.java lands in out/de/X.java, and every other project file lands
		// in projectFiles.
		URIConverter.URI_MAP.put(URI.createPlatformResourceURI(project + "/", false), URI.createFileURI(projectFiles.getPath() + "/"));
		URIConverter.URI_MAP.put(URI.createPlatformResourceURI(project + "/src/", false), URI.createFileURI(out.getPath() + "/"));

		ResourceSet resourceSet = new ResourceSetImpl();
		// The "*" key makes every file load as Ecore, whatever its extension.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new EcoreResourceFactoryImpl());
		List<EPackage> ePackages = new ArrayList<>();
		// Steps through the groups of three arguments; with seven arguments i takes 1 and 4, and
		// any incomplete trailing group is skipped.
		for (int i = 1; i + 2 < args.length; i += 3) {
			URI uri = URI.createFileURI(new File(args[i]).getAbsolutePath());
			ePackages.add((EPackage) resourceSet.getResource(uri, true).getContents().get(0));
		}
		// Cross-references between the loaded models are resolved before the GenModel is
		// initialized from them.
		EcoreUtil.resolveAll(resourceSet);

		GenModel genModel = GenModelFactory.eINSTANCE.createGenModel();
		resourceSet.createResource(URI.createPlatformResourceURI(project + "/model.genmodel", false)).getContents().add(genModel);
		genModel.initialize(ePackages);
		genModel.setModelName(project);
		genModel.setModelPluginID(project);
		genModel.setModelDirectory("/" + project + "/src");
		genModel.setComplianceLevel(GenJDKLevel.JDK170_LITERAL);
		// The "$" form is the binary name of the nested Container class.
		genModel.setRootExtendsClass("org.eclipse.emf.ecore.impl.MinimalEObjectImpl$Container");
		genModel.setOperationReflection(true);
		genModel.setCodeFormatting(true);
		genModel.setFacadeHelperClass(NoMergeFacadeHelper.class.getName());
		genModel.setCanGenerate(true);
		// GenPackages are looked up in argument order, so package i takes its base package and
		// prefix from args[2+3i] and args[3+3i]; for example, i=1 reads args[5] and args[6].
		for (int i = 0; i < ePackages.size(); i++) {
			GenPackage genPackage = genModel.findGenPackage(ePackages.get(i));
			genPackage.setBasePackage(args[2 + 3 * i]);
			genPackage.setPrefix(args[3 + 3 * i]);
		}

		Generator generator = new Generator();
		// Registers the GenModel adapters directly, since no Eclipse runtime is running to
		// contribute them.
		generator.getAdapterFactoryDescriptorRegistry().addDescriptor(GenModelPackage.eNS_URI, GenModelGeneratorAdapterFactory.DESCRIPTOR);
		generator.setInput(genModel);
		Diagnostic diagnostic = generator.generate(genModel, GenBaseGeneratorAdapter.MODEL_PROJECT_TYPE, new BasicMonitor());
		// Only ERROR severity stops the build; warnings pass.
		if (diagnostic.getSeverity() == Diagnostic.ERROR) {
			throw new IllegalStateException(diagnostic.toString());
		}
	}

	/** The output is generated fresh, so classes removed from a model do not linger. */
	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion; a
		// missing output folder is therefore fine.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
