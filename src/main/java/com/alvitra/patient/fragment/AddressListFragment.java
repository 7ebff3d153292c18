/*
 * Shows the patient's saved delivery addresses for a drug order and turns the chosen one into an
 * order. Arguments read in onCreate supply the item, quantity, type and doctor.
 * getPatientAddresses fills the shared mItems collection behind the list and enables the order
 * button only when an address exists. A tap records currentPosition, which AddressItem uses to
 * draw the tick, and a long press records longPressedPosition for the context-menu delete, which
 * then reloads the list. The order button reads the selected address and asks for a real name in a
 * dialog, and only the dialog's confirm runs addOrder.
 */
package com.alvitra.patient.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.alvitra.patient.R;
import com.alvitra.patient.dialog.KKHDialogEditTextFragment;
import com.alvitra.patient.dialog.LoadingDialogFragment;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.UpdatePrescribeListEvent;
import com.alvitra.patient.http.KKHHttpClient;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.model.Address;
import com.alvitra.patient.model.Message;
import com.alvitra.patient.utility.MyHandlerManager;
import com.alvitra.patient.utility.SystemServiceUtil;
import com.alvitra.patient.utility.ThemeUtil;
import com.alvitra.patient.widget.ComplexListItemCollection;
import com.alvitra.patient.widget.GenericListAdapter;
import com.alvitra.patient.widget.GenericListItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener {
    TextView leftView;
    TextView titleView;
    ListView mAddressListView;

    /**
     * The adapter wraps this collection, so clearing and refilling it in getPatientAddresses
     * changes what the list shows once the adapter is set again.
     */
    ComplexListItemCollection<GenericListItem> mItems = new ComplexListItemCollection<GenericListItem>();
    GenericListAdapter mAdapter = new GenericListAdapter(mItems);

    // 收件人地址列表长按删除 item
    private static final int DELETE = Menu.FIRST;

    LinearLayout mFooterView;
    Button mCreateOrderBtn;

    /**
     * Order inputs are gathered in steps: addressPK and itemsStr are set when the order button is
     * pressed, and mRealName when the name dialog is confirmed. addOrder reads all of them.
     */
    int addressPK;
    String mRealName;
    int mItemPk;
    String mQuantity;
    int doctorId;
    String mItemType;
    String itemsStr;

    // 被选中的item的position，默认第一个
    int currentPosition = 0;

    // Position of the row most recently long-pressed, used by the context-menu delete.
    int longPressedPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. Missing int keys read as 0 and missing string keys as
        // null.
        mItemPk = getArguments().getInt("item_pk");
        mQuantity = getArguments().getString("quantity");
        doctorId = getArguments().getInt("DOCTOR_ID");
        mItemType = getArguments().getString("item_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.frag_address, null);
        leftView = (TextView) contentView.findViewById(R.id.left);
        titleView = (TextView) contentView.findViewById(R.id.title);
        mAddressListView = (ListView)contentView.findViewById(R.id.address_list_view);
        // The footer is added before any adapter is set, so it follows the last address row and
        // acts as the add-address entry.
        mFooterView = (LinearLayout)SystemServiceUtil.getLayoutInflater().inflate(R.layout.add_address_foot, null);
        mAddressListView.addFooterView(mFooterView);
        mCreateOrderBtn = (Button)contentView.findViewById(R.id.create_order);
        ThemeUtil.applyTheme(contentView);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        leftView.setVisibility(View.VISIBLE);
        leftView.setText(R.string.back);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        titleView.setText("配药地址");
        // Stays disabled until the address request returns at least one address.
        mCreateOrderBtn.setEnabled(false);
        // Lets a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(mAddressListView);
        mFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("Drug_Address_Order");
                getFragmentManager().beginTransaction()
                        .replace(R.id.main, new AddressDetailFragment()).addToBackStack(null).commit();
            }
        });
        mAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                // Setting the adapter again redraws every row, so each AddressItem compares its
                // position with the new currentPosition and the tick moves.
                mAddressListView.setAdapter(mAdapter);
            }
        });
        mAddressListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressedPosition = position;
                // The position is stored before the menu appears because the delete handler reads
                // it. Returning false leaves the long press unconsumed, so the context menu still
                // opens.
                return false;
            }
        });
        mCreateOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 点击提交订单的时候地址不要更改了
                FlurryAgent.logEvent("Drug_Confirm_Place_Order");
                // Uses currentPosition, which is 0 until a row is tapped and is reset to 0 after
                // each delete.
                Address d = (Address) mItems.getItem(currentPosition).getData();
                addressPK = d.getPk();
                enterRealName();
            }
        });
        getPatientAddresses();
    }

    /**
     * Builds a one-element JSON array from the argument fields, for example
     * [{"item_pk":3,"item_type":"x","quantity":"2"}], and stores it as itemsStr. It then shows the
     * name dialog, and the order is sent only from that dialog's positive button.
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
        final KKHDialogEditTextFragment dialog = new KKHDialogEditTextFragment();
        dialog.setTitle(R.string.real_name_title); // set title
        dialog.setHintText(R.string.real_name_hint); // set edittext hint
        dialog.setPositiveBtnListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface _dialog, int which) {
                mRealName = dialog.getTextEdit();
                addOrder();
            };
        });
        getFragmentManager().beginTransaction().add(dialog, "ALERT").commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single entry with id DELETE and routes its click to onMenuItemClick on this
        // fragment.
        MenuItem delete = menu.add(0, DELETE, 2, R.string.delete);
        delete.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case DELETE:
            postPatientAddressDelete();
            break;
        }
        // Returns false in every case, leaving the click unconsumed so the menu system may still
        // pass it to onContextItemSelected.
        return false;
    }

    private void postPatientAddressDelete() {
        // Deletes the address at longPressedPosition, which the preceding long press has set.
        Address order = (Address) mItems.getItem(longPressedPosition).getData();
        // Builds the path from the integer pk of the long-pressed address, for example
        // addresses/12/delete/.
        KKHHttpClient conn = KKHHttpClient.newConnection(String.format(
                "addresses/%d/delete/",
                order.getPk()));

        conn.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                currentPosition = 0;
                //删除后会有一个问题，删除后到下个地址，但是页面显示会是第一个，所以删除后重置当前点中的item的position为默认的第一个
                getPatientAddresses();
            }

            @Override
            public void failure(Exception ex) {

            }
        });
    }

    private void getPatientAddresses() {
        // Requests the address list for the current patient's pk.
        KKHHttpClient conn = KKHHttpClient.newConnection(String.format("patients/%d/addresses/",
                Patient.getPK()));

        conn.doGet(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                //返回数据处理
                Address address = new Address(json) ;
                // The whole response is wrapped in one Address, and its getList yields the
                // individual addresses.
                List<Address> response = address.getList();
                if (response.size() == 0) {
                    mCreateOrderBtn.setEnabled(false);
                } else {
                    mCreateOrderBtn.setEnabled(true); // 必须有地址信息，订单才能生成
                }
                // Clearing before refilling keeps a reload after a delete from appending duplicate
                // rows.
                mItems.clear();
                for (Address p : response) {
                    mItems.addItem(new AddressItem(p));
                }
                // Setting the adapter again makes the list show the refilled items.
                mAddressListView.setAdapter(mAdapter);
            }

            @Override
            public void failure(Exception ex) {

            }
        });
    }

    //生成订单接口
    private void addOrder() {
        // Sends the patient pk together with the values gathered earlier: the doctor id from the
        // arguments, the JSON item array, the chosen address pk and the entered real name.
        KKHHttpClient conn = KKHHttpClient
        .newConnection("orders/add/")
        .addParameter("patient_pk", Patient.getPK())
        .addParameter("doctor_pk", doctorId)
        .addParameter("items", itemsStr)
        .addParameter("address_pk", addressPK)
        .addParameter("patient_name", mRealName);
        conn.doPost(new KKHIOAgent(getFragmentManager(), LoadingDialogFragment.class) {
            @Override
            public void success(JSONObject json) {
                // On success the returned message object is saved, an UpdatePrescribeListEvent is
                // posted on eventBus, and the message's conversation pk plus the doctor id are
                // passed to MyHandlerManager.gotoActivity with code 704.
                Message message = new Message(json.optJSONObject("message"));
                message.save();


                UpdatePrescribeListEvent event = new UpdatePrescribeListEvent();
                eventBus.post(event);

                Bundle bundle = new Bundle();
                bundle.putInt("CONVERSATION_PK", message.getConversationPk());
                bundle.putInt("DOCTOR_PK", doctorId);
                MyHandlerManager.gotoActivity(myHandler, 704, bundle);
            }

            @Override
            public void failure(Exception ex) {

            }
        });
    }

    /**
     * Binds one Address to the address_list_item layout and reports itself as interactive, so rows
     * receive taps and long presses.
     */
    public class AddressItem extends GenericListItem<Address> {
        static final int LAYOUT = R.layout.address_list_item;

        public AddressItem(Address data) {
            super(data, LAYOUT, true);
        }

        @Override
        public boolean isInteractive() {
            return true;
        }

        @Override
        public void prepareView(View view) {
            super.prepareView(view);
            TextView nameTextView = (TextView)view.findViewById(R.id.name);
            TextView phoneNumTextView = (TextView)view.findViewById(R.id.phone_num);
            TextView addressTextView = (TextView)view.findViewById(R.id.address);
            ImageView imageView = (ImageView)view.findViewById(R.id.tick);
            nameTextView.setText((getData()).getRecipientName());
            phoneNumTextView.setText((getData()).getRecipientMobile());
            addressTextView.setText(getData().getAddress());
            // The tick shows only on the row whose Address position equals currentPosition.
            // INVISIBLE rather than GONE keeps the space of the tick in every row.
            if(currentPosition == (getData()).getPosition()) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }


}
