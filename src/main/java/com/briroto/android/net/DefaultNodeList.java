package com.briroto.android.net;

class DefaultNodeList<T> implements LinkedQueue<T>
{
    @Override
    public ListNode<T> pushFront(T obj)
    {
        return insertFirst(obj);
    }

    @Override
    public ListNode<T> pushBack(T obj)
    {
        return insertLast(obj);
    }

    @Override
    public ListNode<T> getHead()
    {
        return _head;
    }

    @Override
    public ListNode<T> getTail()
    {
        return _tail;
    }

    @Override
    public void addNode(ListNode<T> node)
    {
        unlinkNode(node);
    }

    @Override
    public void clearAll()
    {
        if (_head != null)
        {
            unlinkHead(_head);
        }
    }

    @Override
    public void compact()
    {
        if (_tail != null)
        {
            unlinkTail(_tail);
        }
    }

    @Override
    public boolean remove(T obj)
    {
        if (obj == null)
        {
            for (ListNode<T> node = _head; node != null; node = node.getNext())
            {
                if (node.getValue() == null)
                {
                    unlinkNode(node);
                    return true;
                }
            }
        }
        else
        {
            for (ListNode<T> node = _head; node != null; node = node.getNext())
            {
                if (obj.equals(node.getValue()))
                {
                    unlinkNode(node);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeAll()
    {
        for (ListNode<T> node = _head; node != null; )
        {
            ListNode<T> next = node.getNext();
            node.setValue(null);
            node.linkBefore(null);
            node.linkAfter(null);
            node = next;
        }

        _head  = null;
        _tail  = null;
        _count = 0;
    }

    @Override
    public int size()
    {
        return _count;
    }

    private ListNode<T> insertFirst(final T obj)
    {
        final ListNode<T> oldHead = _head;
        final ListNode<T> newHead = new DefaultNode<T>(null, obj, oldHead);
        _head = newHead;

        if (oldHead == null)
        {
            _tail = newHead;
        }
        else
        {
            oldHead.linkAfter(newHead);
        }

        ++_count;

        return newHead;
    }

    private ListNode<T> insertLast(final T obj)
    {
        final ListNode<T> oldTail = _tail;
        final ListNode<T> newTail = new DefaultNode<T>(oldTail, obj, null);
        _tail = newTail;

        if (oldTail == null)
        {
            _head = newTail;
        }
        else
        {
            oldTail.linkBefore(newTail);
        }

        ++_count;

        return newTail;
    }

    private T unlinkHead(final ListNode<T> head)
    {
        final T obj = head.getValue();
        final ListNode<T> next = head.getNext();

        head.setValue(null);
        head.linkBefore(null);
        _head = next;

        if (next == null)
        {
            _tail = null;
        }
        else
        {
            next.linkAfter(null);
        }

        --_count;

        return obj;
    }

    private T unlinkTail(final ListNode<T> tail)
    {
        final T obj = tail.getValue();
        final ListNode<T> prev = tail.getPrevious();

        tail.setValue(null);
        tail.linkAfter(null);
        _tail = prev;

        if (prev == null)
        {
            _head = null;
        }
        else
        {
            prev.linkBefore(null);
        }

        --_count;

        return obj;
    }

    private T unlinkNode(final ListNode<T> node)
    {
        final T obj = node.getValue();
        final ListNode<T> next = node.getNext();
        final ListNode<T> prev = node.getPrevious();

        if (prev == null)
        {
            _head = next;
        }
        else
        {
            prev.linkBefore(next);
            node.linkAfter(null);
        }

        if (next == null)
        {
            _tail = prev;
        }
        else
        {
            next.linkAfter(prev);
            node.linkBefore(null);
        }

        node.setValue(null);

        --_count;

        return obj;
    }

    private ListNode<T> _head;
    private ListNode<T> _tail;
    private int _count   = 0;
}
