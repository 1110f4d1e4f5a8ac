/*
 * A toolbar action that changes the sharing of one or more user items at once. computeItems pairs
 * each node's DFUserItemCookie with its DFSharedObjectOwnerCapability and requires all items to
 * belong to one schema. enable uses it to decide whether the action is available, and
 * performAction recomputes it. On the event thread, performAction asks the user through a
 * SharingPanel and then starts one read-write background runner per item to apply the chosen
 * sharing.
 */
package com.im.ijc.core.api.actions;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.google.common.collect.ImmutableList;
import com.im.commons.Pair;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.sharing.DFSharing;
import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.IJCRolesInfoService;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFItems;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFUserItemCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.util.IJCCoreUtils;
import com.im.ijc.core.ui.SharingPanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.openide.DialogDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;

public class ShareAction extends AbstractToolbarCookieAction
{   
  private static final Logger LOG = Logger.getLogger(ShareAction.class.getName());
  @Override protected int mode()
  {
    // Any number of nodes may be active, and each one must supply a DFUserItemCookie.
    return MODE_ALL;
  }

  @Override protected Class<DFUserItemCookie>[] cookieClasses()
  {
    return new Class[] {DFUserItemCookie.class};
  }

  @Override protected void performAction(final Node[] nodes)
  {
    // Computed before switching to the event thread; a null result means the selection cannot be
    // shared, which run checks first.
    final Pair< DFSchema, Map<DFUserItemCookie<?>, DFSharedObjectOwnerCapability>> schemaAnditems
        = computeItems(nodes, cookieClasses());
    UIUtilities.invokeInAwtOrLater(new Runnable()
    {
      @Override public void run()
      {
        if (schemaAnditems == null)
          return;
        // askUser shows a modal dialog, so it must run on the event thread; null means the user
        // cancelled.
        final DFSharing newSharing = askUser(schemaAnditems.first, schemaAnditems.second, nodes);
        if (newSharing == null)
          return;
        String msg = NbBundle.getMessage(ShareAction.class, "MSG_ChangingShareStatus");
        for (final DFUserItemCookie<?> item : schemaAnditems.second.keySet())
        {
          // Each item gets its own runner, holding the lock of that item only; the runners start
          // independently, so their completion order is not fixed.
          UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(item.getItem()), msg, false)
          { 
            @Override public void phase1InRequestProcessor()
            {
              DFSharedObjectOwnerCapability capability = schemaAnditems.second.get(item);
              // The capability may no longer be valid by the time the runner executes, for example
              // after ownership is lost; that item is skipped with a warning while the others
              // proceed.
              if (capability.isValid())
                capability.setSharing(newSharing, getEnvironment());
              else
                LOG.warning(NbBundle.getMessage(ShareAction.class, "WARN_NO_LONGER_OWNER", (Object)item.getItem()));
            }
          };
          runner.start();
        }
      }
    });
  }
  
  /**
   * Collects the views among the active nodes; nodes without a ViewCookie are skipped.
   */
  private List<DFView> findViews(Node[] nodes)
  {
    List<DFView> result = new ArrayList<DFView>();
    for (Node node : nodes)
    {
      ViewCookie vc = node.getCookie(ViewCookie.class);
      if (vc != null)
        result.add(vc.getItem());
    }
    return result;
  }
  
  @Override public boolean enable(Node[] nodes)
  {
    // Runs the full computeItems walk, including a capability lookup per node, every time
    // enablement is checked.
    return super.enable(nodes) && computeItems(nodes, cookieClasses()) != null;
  }
  
  @Override public String getName()
  {
    return NbBundle.getMessage(ShareAction.class, "NAME_Share");
  }
  
  @Override public HelpCtx getHelpCtx()
  {
    return HelpCtx.DEFAULT_HELP;
  }
  
  /**
   * Returns the sharing chosen in the dialog, or null on cancel; the title names the item for a
   * single selection and shows the count otherwise, for example 3 for three items.
   */
  private DFSharing askUser(DFSchema schema, Map<DFUserItemCookie<?>, DFSharedObjectOwnerCapability> items, Node[] nodes)
  {
    int itemsCnt = items.size();
    final String title;
    if (itemsCnt == 1)
    {
      DFUserItemCookie<?> o = items.keySet().iterator().next();
      title = NbBundle.getMessage(ShareAction.class, "TITLE_ShareItem", ((DFUserItem)o.getItem()).getName());
    }
    else
      title = NbBundle.getMessage(ShareAction.class, "TITLE_ShareObjects", itemsCnt);
    
    // Null when the items' current sharing differs or retrieval was cancelled; the panel then
    // keeps its defaults, and the multiple-item flag and views are not set.
    DFSharing sharing = computeCurrentSharingIfTheSame(items.values());
    SharingPanel panel = new SharingPanel();
    panel.setRoles(getAvailableRoles(schema));
    if (sharing != null)
    {
      panel.setSharing(sharing);
      panel.setForMultipleItems(items.size() > 1);
      panel.setViews(findViews(nodes));
    }
    Object ret = Dialogs.displayOkCancel(panel, title);
    if (ret == DialogDescriptor.OK_OPTION)
    {
      // Before returning, for each selected view this collects the fields it uses, looked up by id
      // among the root vertex's fields, and passes them to fixSharing on the event thread.
      if(panel.sharePrivateField())
      {
        for(DFView view : findViews(nodes))
        {
          List<DFItem> flds = new ArrayList<DFItem>();
          for(FieldReference fr : IJCCoreUtils.findUsedFields(view))
          {
            DFField fld = (DFField)DFItems.findItemById(DFFields.forVertex(view.getDataTree().getRootVertex()), fr.getFieldId());
            flds.add(fld);
          }
          IJCCoreUtils.fixSharing(view, flds);
        }
      }
      return panel.getSharing();
    }
    return null;
  }
  
  /**
   * The role list is the key set of the schema's authorities map, copied into an immutable list.
   */
  private List<? extends GrantedAuthority> getAvailableRoles(DFSchema schema)
  {
    IJCRolesInfoService uds = DIFUtilities.findCapability(schema, IJCRolesInfoService.class);
    return ImmutableList.copyOf(uds.getAuthorities().keySet());
  }
  
  /**
   * Returns null if any node lacks the cookie or the owner capability, if the items come from
   * different schemas, or if there are no nodes; for example, two items in S1 and one in S2 give
   * null.
   */
  private static Pair<DFSchema, Map<DFUserItemCookie<?>, DFSharedObjectOwnerCapability>> computeItems(
    Node[] nodes, Class<DFUserItemCookie>[] cookieClasses)
  {
    DFSchema schema = null;
    Map<DFUserItemCookie<?>, DFSharedObjectOwnerCapability> sharingCapabilities = new HashMap<DFUserItemCookie<?>, DFSharedObjectOwnerCapability>();
    for (Node n : nodes)
    {
      DFUserItemCookie<?> item = getItem(n, cookieClasses);
      if (item == null)
        return null;
      DFSharedObjectOwnerCapability cap = DIFUtilities.findCapability(item.getItem(), DFSharedObjectOwnerCapability.class);
      if (cap == null)
        return null;
      DFSchema itemSchema = DFSchemas.find(item.getItem());
      if (schema == null)
        schema = itemSchema;
      else if (!schema.equals(itemSchema))
        return null;
      sharingCapabilities.put(item, cap);
    }
    if (schema == null)
      return null;
    return Pair.of(schema, sharingCapabilities);
  }
  
  /**
   * Cookie classes are tried in array order, and the first match wins.
   */
  private static DFUserItemCookie<?> getItem(Node n, Class<DFUserItemCookie>[] cookieClasses)
  {
    for (Class<DFUserItemCookie> cookieClass : cookieClasses)
    {
      DFUserItemCookie<?> cake = n.getCookie(cookieClass);
      if (cake != null)
        return cake;
    }
    return null;
  }
  
  /**
   * Blocks the caller until the background read ends; the AtomicReference carries the result from
   * the worker thread back to the caller.
   */
  private static DFSharing computeCurrentSharingIfTheSame(Collection<DFSharedObjectOwnerCapability> caps)
  {
    final Collection<DFSharedObjectOwnerCapability> caps_ = caps;
    final AtomicReference<DFSharing> sharing = new AtomicReference<DFSharing>();
    UIBackgroundRunnerRO runner = new UIBackgroundRunnerRO(NbBundle.getMessage(ShareAction.class, "ShareAction_retrieving"), true)
    {
      @Override public void phase1InRequestProcessor()
      {
        for (DFSharedObjectOwnerCapability cap : caps_)
        {
          // On cancel the loop stops early and returns whatever value has been gathered so far.
          if (getEnvironment().getFeedback().isCancelled())
            return;
          DFSharing retrievedSharing = cap.getSharing(getEnvironment());
          // The first sharing read becomes the reference value; for sharings A, A, B the result is
          // null, and for A, A it is A.
          if (sharing.get() == null)
            sharing.set(retrievedSharing);
          else
          {
            if (!retrievedSharing.equals(sharing.get()))
            {
              sharing.set(null);
              return;
            }
          }
        }
      }
    };
    // waitFinished makes the calling thread, the event thread when called from askUser, wait for
    // the runner.
    runner.start().waitFinished();
    return sharing.get();
  }
}
