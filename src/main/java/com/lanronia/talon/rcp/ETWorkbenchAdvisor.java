package com.lanronia.talon.rcp;

import com.lanronia.sqlengine.framework.CacheFileAlloc;
import com.lanronia.talon.core.support.ETConfigurationManager;
import com.lanronia.talon.datasource.explorer.ui.actions.InitialAutoDiscover;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ViewIntroAdapterPart;
import org.eclipse.ui.internal.ide.AboutInfo;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchAdvisor;
import org.eclipse.ui.internal.ide.application.IDEWorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ETWorkbenchAdvisor extends IDEWorkbenchAdvisor {

	private static final String APPLICATION_STARTED_FOR_THE_FIRST_TIME = "APPLICATION_STARTED_FOR_THE_FIRST_TIME";
	
	private static final String PREFERENCES_CATEGORY_WORKBENCH = "/org.eclipse.ui.preferencePages.Workbench";
	private static final String PREFERENCES_CATEGORY_EDITORS = "/org.eclipse.ui.preferencePages.Editors";
	private static final String PREFERENCES_CATEGORY_GENERALTEXTEDITOR = "/org.eclipse.ui.preferencePages.GeneralTextEditor";
	private static final String PREFERENCES_CATEGORY_SPELLING = "/org.eclipse.ui.editors.preferencePages.Spelling";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		return new IDEWorkbenchWindowAdvisor(this, configurer) {

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.ui.application.WorkbenchWindowAdvisor#preWindowOpen
			 * ()
			 */
			public void preWindowOpen() {
				super.preWindowOpen();

				//Remove the Spelling preference node.
				IPreferenceNode spellingPreferenceNode = null;
				// Spelling is found by its full path under Workbench, Editors and General Text
				// Editor, since it is removed from that parent node.
				PreferenceManager pm = PlatformUI.getWorkbench()
						.getPreferenceManager();

				//Get the category node for the General text editor.
				StringBuilder prefNodePath = new StringBuilder(PREFERENCES_CATEGORY_WORKBENCH);
				prefNodePath.append(PREFERENCES_CATEGORY_EDITORS);
				prefNodePath.append(PREFERENCES_CATEGORY_GENERALTEXTEDITOR);
				IPreferenceNode generalTextEditorPreferenceNode = pm.find(prefNodePath.toString());
				if (generalTextEditorPreferenceNode != null)
				{
					//Now we know that the node is present, we search for the spelling node
					prefNodePath.append(PREFERENCES_CATEGORY_SPELLING);
					spellingPreferenceNode = pm.find(prefNodePath.toString());
					if (spellingPreferenceNode != null)
					{
						//We remove the spelling node from the general text editor node, so that the spelling category node
						//is no more displayed.
						generalTextEditorPreferenceNode.remove(spellingPreferenceNode);
					}
				}
			}
		};
	}

	public String getInitialWindowPerspectiveId() {
		// The newest window's index is matched against the welcome perspective list; with no
		// windows it is -1 and the bounds check falls back to the default.
		int index = PlatformUI.getWorkbench().getWorkbenchWindowCount() - 1;
		String perspectiveId = null;
		//Get the information from the AdvisorProductInfo
		AboutInfo[] welcomePerspectiveInfos = getWelcomePerspectiveInfos();
		if (index >= 0 && welcomePerspectiveInfos != null && index < welcomePerspectiveInfos.length)
		{
			AboutInfo info = welcomePerspectiveInfos[index];
			perspectiveId = info.getWelcomePerspectiveId();
		}
		if (perspectiveId == null){
			//If we were unable to get the information from the AbouUnfo object, we set it explicitely.
			perspectiveId = "com.lanronia.talon.ETTalonPerspective";
		}
		return perspectiveId;
	}

	public String getWorkspaceLocation() {
		return Platform.getLocation().toOSString();
	}
	
	public void postStartup() {
		super.postStartup();
		PreferenceManager manager = PlatformUI.getWorkbench().getPreferenceManager();
		// Hides the provisioning preference page from the preference dialog.
		manager.remove("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		
		//Setup the preferences store to change the location of the perspective bar
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		// Written before the intro listener is added, so the perspective bar placement is set even
		// when no intro view is open.
		store.putValue("DOCK_PERSPECTIVE_BAR", "topRight");
		
		//Retrieve the intro view part, if one is open
		ViewIntroAdapterPart viewIntroAdapterPart = getViewIntroAdapterPart();
		if (viewIntroAdapterPart!=null)
		{
			IWorkbenchPartSite site = viewIntroAdapterPart.getSite();
			IWorkbenchPage page = site.getPage();
			// The first-start check runs when any part on the intro's page closes, not only the
			// intro itself.
			page.addPartListener( new IPartListener(){
				public void partActivated(IWorkbenchPart part) {
				}
				public void partBroughtToTop(IWorkbenchPart part) {
				}
				public void partClosed(IWorkbenchPart part) {
					Preferences preferences = ETConfigurationManager.getPreferences();
					boolean appStartedForFirstTime = preferences.getBoolean(APPLICATION_STARTED_FOR_THE_FIRST_TIME);

					// The flag is stored only after auto discovery runs, so on other systems the
					// prompt is never shown and the flag stays unset.
					if (!appStartedForFirstTime)
					{
						//We check if it's windows and/or first startup of the application
						if (Platform.getOS().equals("win32")){
							InitialAutoDiscover autoDiscover = new InitialAutoDiscover();
							autoDiscover.confirmAutoDiscover();
							preferences.setValue(APPLICATION_STARTED_FOR_THE_FIRST_TIME, Boolean.TRUE.toString());
						}
					}
				}
				public void partDeactivated(IWorkbenchPart part) {
				}
				public void partOpened(IWorkbenchPart part) {
				}
			});
		}
	}

	public void postShutdown() {
		super.postShutdown();
		//Cleanup temp cache files
		CacheFileAlloc.cleanUpTempFiles();
	}
	
	/**
	 * Returns the reference to the ViewIntroAdapterPart from views if there is one.
	 * @return the reference to the ViewIntroAdatpterpart  from views if there is one.
	 * 	null otherwise.
	 */
	private ViewIntroAdapterPart getViewIntroAdapterPart()
	{
		IWorkbenchWindow windows[] = ETRCPPlugin.getDefault().getWorkbench().getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++)
		{
			IWorkbenchWindow workbenchWindow = windows[i];
			IWorkbenchPage page = workbenchWindow.getActivePage();
			if (page != null)
			{
		       IPerspectiveDescriptor[] pDescs = page.getOpenPerspectives();
		       // The same intro view is looked up once per open perspective; the loop index is not
		       // used in the lookup.
		       for (int j = 0; j < pDescs.length; j++) {
					IViewReference reference = page.findViewReference("org.eclipse.ui.internal.introview");
					if (reference!=null)
					{
						// false means the view is not created if it has not been restored yet, so
						// an unrestored intro gives null here.
						IViewPart viewPart = reference.getView(false);
						if (viewPart!=null)
						{
							if (viewPart instanceof ViewIntroAdapterPart)
							{
								return (ViewIntroAdapterPart)viewPart;
							}
						}
					}
				}
			}
		}
		//No reference to intro
		return null;
	}
}
