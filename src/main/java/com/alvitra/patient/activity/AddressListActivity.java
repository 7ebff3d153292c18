/*
 * Shows the patient's saved addresses and places a single-item order to the chosen address. The
 * list is refetched on every onResume and after each delete, so it picks up addresses added
 * through the footer's AddressDetailActivity. Tapping a row stores currentPosition and redraws the
 * tick; a long press stores longPressedPosition for the context-menu delete. Ordering runs in a
 * fixed order: onClick records addressPK, enterRealName builds itemsStr and asks for a name into
 * mRealName, then addOrder posts all of them. onEvent answers an ApplyServiceSuccessEvent by
 * opening the doctor's conversation.
 */
package com.alvitra.patient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.ApplyServiceSuccessDialogFragment;
import com.alvitra.patient.dialog.KKHAlertDialogFragment;
import com.alvitra.patient.dialog.KKHDialogEditTextFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.ApplyServiceSuccessEvent;
import com.alvitra.patient.domain.event.GetFollowingsEvent;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.fragment.ConversationListFragment;
import com.alvitra.patient.greenDao.Doctor;
import com.alvitra.patient.greenDao.Message;
import com.alvitra.patient.greenDao.repository.DoctorRepository;
import com.alvitra.patient.greenDao.repository.MessageRepository;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.Address;
import com.alvitra.patient.model.PauseData;
import com.alvitra.patient.model.PayService;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.ResUtil;
import com.alvitra.patient.utility.StringUtil;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity extends BaseActivity implements View.OnClickListener,MenuItem.OnMenuItemClickListener {
    ListView mAddressListView;
    LinearLayout mFooterView;
    Button mCreateOrderBtn;
    /**
     * Doctor taken from the DOCTOR_ID extra, 0 when absent. It is sent as doctor_pk of the order,
     * used for the follow request and used to open the conversation.
     */
    long doctorId;
    /**
     * JSON array text built by enterRealName and read by addOrder, so it holds the item only after
     * the name dialog has been set up.
     */
    String itemsStr;
    long mItemPk;
    String mQuantity;
    String mRealName;
    String mItemType;
    /**
     * Primary key of the address picked when create_order was clicked, sent as address_pk.
     */
    int addressPK;

    /**
     * Rows shown by mAdapter, cleared and rebuilt on each fetch, so list positions index into it
     * directly.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);
    /**
     * Index of the ticked row. It is 0 by default, so the first address is used when nothing was
     * tapped.
     */
    int currentPosition =0;
    // Position of the row most recently long-pressed, used by the context-menu delete.
    int longPressedPosition =0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_address);
        initData();
        initActionBar();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching here means that returning from AddressDetailActivity shows the new address.
        getPatientAddresses();
    }

    private void initData(){
        // Extras describing the one item to order. quantity is kept as a string and passed
        // unchanged into the item JSON.
        mItemPk = getIntent().getLongExtra("item_pk", 0);
        mQuantity = getIntent().getStringExtra("quantity");
        doctorId = getIntent().getLongExtra("DOCTOR_ID", 0);
        mItemType = getIntent().getStringExtra("item_type");
    }

    private void initActionBar() {
        ActionBarFactory.setActionBar(this, R.layout.actionbar_back);

        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(ResUtil.getResources().getString(R.string.drug_address));

        findViewById(R.id.left).setOnClickListener(this);
    }

    private void initViews() {
        mAddressListView = (ListView) findViewById(R.id.address_list_view);
        // The footer row opens AddressDetailActivity. It is added before any adapter is set, which
        // older ListView versions require for footers.
        mFooterView =(LinearLayout)SystemServiceUtil.getLayoutInflater().inflate(R.layout.add_address_foot,null);
        mAddressListView.addFooterView(mFooterView);
        mCreateOrderBtn =(Button) findViewById(R.id.create_order);
        // Stays disabled until a fetch returns at least one address.
        mCreateOrderBtn.setEnabled(false);
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(mAddressListView);


        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(AddressListActivity.this, "Drug_Address_Order");
                Intent intent =new Intent(AddressListActivity.this,AddressDetailActivity.class);
                startActivity(intent);
            }
        });

        mAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition =position;
                // Setting the same adapter again rebuilds the rows, so each AddressItem's
                // prepareView re-reads currentPosition and the tick moves to the tapped row.
                mAddressListView.setAdapter(mAdapter);

            }
        });
        mAddressListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressedPosition =position;
                // Returning false leaves the long press unconsumed, so the registered context menu
                // still opens.
                return false;
            }
        });

        mCreateOrderBtn.setOnClickListener(this);


    }

    /**
     * Builds the order items as a one-element JSON array and then shows a name dialog; nothing is
     * sent until the dialog's positive button calls addOrder. Example: item_pk 12 and quantity "2"
     * give [{"item_pk":12,"item_type":...,"quantity":"2"}].
     */
    private void enterRealName() {

        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("item_pk", mItemPk);
            item.put("item_type", mItemType);
            item.put("quantity", mQuantity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.put(item);
        itemsStr = items.toString();
        final KKHDialogEditTextFragment alert = new KKHDialogEditTextFragment();
        alert.setTitle(R.string.real_name_title);
        // The last confirmed real name, kept in the application session, is offered as the
        // dialog's starting text.
        if (StringUtil.isNotBlank(MyApplication.getInstance().session.get("PRESCRIBE_REAL_NAME"))) {
            alert.setTextEdit((String) MyApplication.getInstance().session.get("PRESCRIBE_REAL_NAME"));
        }
        alert.setHintText(R.string.real_name_hint);
        alert.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mRealName = alert.getTextEdit();
                if (StringUtil.isNotBlank(mRealName)) {
                    // A blank name is still sent as patient_name but does not overwrite the saved
                    // one.
                    MyApplication.getInstance().session.put("PRESCRIBE_REAL_NAME", mRealName);
                }
                // The button is disabled here, once the name is confirmed, to stop a second
                // submit; a dialog closed with back leaves it enabled. addOrder re-enables it on
                // both success and failure.
                mCreateOrderBtn.setEnabled(false);
                addOrder();
            }
        });
        // Added as a fragment with tag ALERT rather than shown directly.
        getFragmentManager().beginTransaction().add(alert, "ALERT").commit();
    }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);


       // Item id 1 is what onMenuItemClick matches to trigger the delete; 2 is the item's order in
       // the menu.
       MenuItem item =   menu.add(Menu.NONE, 1, 2, R.string.delete);
       item.setOnMenuItemClickListener(this);
   }

    @Override
    public boolean onContextItemSelected(MenuItem item) {



        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                postPatientAddressDelete();
                break;
            default:
                break;

        }
        // Returning false leaves the item unconsumed, so it also reaches onContextItemSelected,
        // which defers to the default handling.
        return false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left:
                finish();
                break;
            case R.id.create_order:
                MobclickAgent.onEvent(AddressListActivity.this, "Drug_Confirm_Place_Order");
                // Reads the ticked row's Address. Its pk is stored before the dialog opens so that
                // addOrder can send it.
                Address address = (Address)mItems.getItem(currentPosition).getData();
                addressPK = address.getPk();
                enterRealName();

                break;
            default:
                    break;
        }
    }

    private void postPatientAddressDelete(){
        // Uses the long-pressed row, not the ticked one, so a delete never depends on the current
        // selection.
        Address address = (Address)mItems.getItem(longPressedPosition).getData();
        KKHVolleyClient.newConnection( String.format("addresses/%d/delete/", address.getPk()))
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // The tick goes back to the first row because the deleted row's index may
                        // no longer exist or may now hold another address. The refetch then
                        // redraws the list.
                        currentPosition =0;
                        getPatientAddresses();
                    }
                });
    }

    /**
     * Rebuilds the rows from the server list. An empty list clears the rows and disables
     * create_order; three addresses give three rows and enable it.
     */
    private void getPatientAddresses(){

        KKHVolleyClient.newConnection( String.format("patients/%d/addresses/", Patient.getPK()))
                .doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        Address address = new Address(json);
                        List<Address> addressList = address.getList();
                        if(addressList.size()==0){
                            mCreateOrderBtn.setEnabled(false);
                        }else{
                            mCreateOrderBtn.setEnabled(true);
                        }
                        mItems.clear();
                        for (Address mAddress : addressList) {
                            mItems.addItem(new AddressItem(mAddress));
                        }
                        // Setting the adapter after refilling mItems redraws the list with the new
                        // rows.
                        mAddressListView.setAdapter(mAdapter);
                    }
                });
    }

    /**
     * Sends the order with the ids, itemsStr and mRealName prepared by onClick and enterRealName,
     * so it is reached only through the name dialog.
     */
    private void addOrder(){
        KKHVolleyClient.newConnection("orders/add/")
                .addParameter("patient_pk", Patient.getPK())
                .addParameter("doctor_pk", doctorId)
                .addParameter("items", itemsStr)
                .addParameter("address_pk", addressPK)
                .addParameter("patient_name", mRealName)
                .doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
                    @Override
                    public void success(JSONObject json) {
                        // Re-enabled on both outcomes, undoing the disable done by the name
                        // dialog.
                        mCreateOrderBtn.setEnabled(true);
                        // The follow request is started here, before the rest of the result is
                        // handled, and does not wait for it.
                        postAddFollower();
                        // The reply may carry a chat message. When present it is stored locally,
                        // and only then is the success dialog shown; the prescribe list is told to
                        // update either way.
                        JSONObject msgObj = json.optJSONObject("message");
                        Message message = null;
                        if (msgObj != null) {
                            message = new Message(msgObj, false);
                            MessageRepository.saveMessage(message);
                        }
                        AddressListActivity.this.eventBus.post(new UpdatePrescribeListEvent());
                        if (message != null) {
                            ApplyServiceSuccessDialogFragment alert = new ApplyServiceSuccessDialogFragment();
                            alert.setServiceType(PayService.PayServiceType.ORD.name());
                            MyHandlerManager.showDialog(AddressListActivity.this.myHandler, alert);
                        }
                    }

                    @Override
                    public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                        // The default failure handling runs first. Then a non-cancelable alert
                        // shows the server's message, or the submit_error text when that message
                        // is blank.
                        super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                        mCreateOrderBtn.setEnabled(true);
                        String s = StringUtil.isBlank(errorMsgToUser) ? ResUtil.getStringRes(R.string.submit_error) : errorMsgToUser;
                        final KKHAlertDialogFragment alert = new KKHAlertDialogFragment();
                        alert.setMessage(s);
                        alert.setPositiveButtonText(ResUtil.getStringRes(R.string.i_know));
                        alert.setPositiveButton(new DialogInterface.OnClickListener() {
                            // The button only closes the alert.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        alert.setSupportCancel(false);
                        MyHandlerManager.showDialog(myHandler, alert);
                    }
                });

    }

    /**
     * Asks the server to add the patient as a follower only when the doctor is missing from the
     * local repository or not marked as followed; a doctor already followed sends nothing. Success
     * posts GetFollowingsEvent.
     */
    private void postAddFollower() {
        Doctor doctor = DoctorRepository.getDoctorForId(doctorId);
        if (doctor == null || !doctor.isFollowing()) {
            KKHVolleyClient.newConnection(String.format("doctors/%s/followers/add/", doctorId))
                    .addParameter("patient_pk", Patient.getPK())
                    .doPost(new KKHIOAgent() {
                        @Override
                        public void success(JSONObject json) {
                            final GetFollowingsEvent getFollowingsEvent = new GetFollowingsEvent();
                            AddressListActivity.this.eventBus.post(getFollowingsEvent);
                        }
                    });
        }
    }

    /**
     * Opens the conversation with the ordering doctor: a bundle built from the doctor id is
     * handed, with ConversationDetailActivity, to MyHandlerManager.
     */
    public void onEvent(ApplyServiceSuccessEvent event){
        PauseData pauseData = new PauseData();
        pauseData.setBundle(ConversationListFragment.setConversationBundle(Message.combinationDoctorType(doctorId)));
        pauseData.setClassName(ConversationDetailActivity.class);
        MyHandlerManager.gotoActivity(myHandler, pauseData);
    }


    /**
     * An inner, non-static class, so prepareView can read the activity's currentPosition.
     */
    public class AddressItem extends GenericListItem<Address> {
        static final int LAYOUT = R.layout.address_list_item;

        public AddressItem(Address item) {
            super(item, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View v) {
            super.prepareView(v);

            TextView nameTextView = (TextView) v.findViewById(R.id.name);
            TextView phoneNumTextView = (TextView) v.findViewById(R.id.phone_num);
            TextView addressTextView = (TextView) v.findViewById(R.id.address);
            ImageView imageView = (ImageView)v.findViewById(R.id.tick);
            nameTextView.setText(this.getData().getRecipientName());
            phoneNumTextView.setText(this.getData().getRecipientMobile());
            addressTextView.setText(this.getData().getAddress());
            // The tick shows when the address's own position value equals currentPosition.
            // INVISIBLE rather than GONE keeps the row layout the same in both states.
            if(currentPosition==this.getData().getPosition()){
                imageView.setVisibility(View.VISIBLE);
            }else{
                imageView.setVisibility(View.INVISIBLE);
            }

        }

    }
}
